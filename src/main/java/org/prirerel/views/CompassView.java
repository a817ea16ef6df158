/*
 * Draws a compass needle, two opposite triangles under two centre circles, and turns it to follow
 * a heading from an OrientationSensor. A background CompassRefreshThread polls the sensor every
 * 100 ms and stores the heading in viewRotation. It calls postInvalidate when the heading changes
 * while the view is visible. onDraw then rotates the canvas by that angle and redraws. The view
 * starts the thread when attached to a window and stops it when detached. The thread parks while
 * the view is hidden and wakes on a visibility change.
 */
package org.prirerel.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.lang.ref.WeakReference;

import org.prirerel.smartmapsoffline.R;
import org.prirerel.smartmapsoffline.location.OrientationSensor;
import org.prirerel.smartmapsoffline.map.BrightnessController;

public class CompassView extends View {
	/**
	 * Under SRC_ATOP the source is composited only over pixels the destination already holds, so
	 * the outer oval colours just the parts of the triangles it covers.
	 */
	public final static PorterDuffXfermode srcAtopMode = new PorterDuffXfermode(
			PorterDuff.Mode.SRC_ATOP);

	/**
	 * Read once from resources in initColors; centerDiff scales the radii of both centre ovals.
	 */
	private int southColor, northColor, back1Color, back2Color;
	/**
	 * Heading in degrees, written by the refresh thread and read by onDraw, which rotates the
	 * whole drawing by it around the view centre.
	 */
	private float centerDiff, viewRotation;

	/**
	 * The path and the three points are reused on every frame, so drawing allocates no new
	 * geometry objects.
	 */
	private Path path = new Path();
	private Paint paint;

	private Point pointA = new Point(), pointB = new Point(), pointC = new Point();
	private RectF ovalBounds = new RectF();

	/**
	 * Last visibility reported to onVisibilityChanged; the refresh thread reads it to choose
	 * between redrawing and parking.
	 */
	private int mVisibility = View.VISIBLE;
	/**
	 * Holds the view only weakly, so a view that is no longer referenced lets the thread end at
	 * its next pass.
	 */
	private CompassRefreshThread refreshThread = new CompassRefreshThread(this);

	Activity activity;
	OrientationSensor orientationProvider;
	Context mContext;

	public CompassView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initColors();
	}

	public CompassView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		initColors();
	}

	/**
	 * Returns the shared path, so each result must be drawn before the next call resets it.
	 */
	private Path trianglePath(Point pa, Point pb, Point pc) {
		path.reset();
		path.setFillType(Path.FillType.EVEN_ODD);
		path.moveTo(pa.x, pa.y);
		path.lineTo(pb.x, pb.y);
		path.lineTo(pc.x, pc.y);
		path.lineTo(pa.x, pa.y);
		path.close();
		return path;
	}

	private void drawCompass(Canvas canvas) {
		if (paint == null) {
			paint = new Paint();
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setAntiAlias(true);
		}

		paint.setColor(northColor);
		int h = this.getHeight(), w = this.getWidth();
		// Worked example with h=200 and w=120: x=60, y=100, y1=20, halfBase=10. The northColor triangle
		// has its base at y=120 (x 50..70) and its apex at y=180. The southColor triangle has its
		// base at y=80 and its apex at y=20.
		int x = w / 2, y = h / 2;
		int y1=h/10;
		int halfBase=w/12;
		pointA.set(x - halfBase, y + y1);
		pointB.set(x + halfBase, y + y1);
		pointC.set(x, h-y1);
		canvas.drawPath(this.trianglePath(pointA, pointB, pointC), paint);

		pointA.set(x - halfBase, y - y1);
		pointB.set(x + halfBase, y - y1);
		pointC.set(x, y1);

		paint.setColor(southColor);
		canvas.drawPath(this.trianglePath(pointA, pointB, pointC), paint);

		paint.setColor(back1Color);
		// The outer oval has a radius of 1.2 × centerDiff around the centre; with centerDiff = 10
		// its bounds run from x−12 to x+12.
		ovalBounds.left = x - centerDiff * 1.2f;
		ovalBounds.right = x + centerDiff * 1.2f;
		ovalBounds.bottom = y + centerDiff * 1.2f;
		ovalBounds.top = y - centerDiff * 1.2f;
		paint.setXfermode(srcAtopMode);
		canvas.drawOval(ovalBounds, paint);
		// The transfer mode is cleared so the inner oval, and the triangles of the next frame, are
		// painted normally.
		paint.setXfermode(null);

		paint.setColor(back2Color);
		// The inner oval has half the outer radius (0.6 × centerDiff) and is drawn over everything
		// in back2Color.
		ovalBounds.left = x - centerDiff * 0.6f;
		ovalBounds.right = x + centerDiff * 0.6f;
		ovalBounds.bottom = y + centerDiff * 0.6f;
		ovalBounds.top = y - centerDiff * 0.6f;
		canvas.drawOval(ovalBounds, paint);
	}

	/**
	 * Both are needed before the compass turns: the activity for the screen rotation and the
	 * sensor for the heading.
	 */
	public final synchronized void setSources(Activity act, OrientationSensor provider) {
		activity = act;
		orientationProvider = provider;
	}

	private void setViewRotation(float rotation) {
		viewRotation = rotation;
	}

	private void initColors() {
		southColor = getResources().getColor(R.color.compas_south);
		northColor = getResources().getColor(R.color.compas_north);

		back1Color = getResources().getColor(R.color.compas_back1);
		back2Color = getResources().getColor(R.color.compas_back2);
		centerDiff = getResources().getDimension(R.dimen.compasCenterDiff);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// A Thread can be started only once, so a view attached to a window a second time gets a
		// new one.
		if (refreshThread.getState() != Thread.State.NEW) {
			refreshThread = new CompassRefreshThread(this);
		}
		refreshThread.start();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Ends the polling loop and also wakes a thread that is parked waiting for visibility.
		refreshThread.setStopped(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The rotation is applied between save and restore, so it never leaks into drawing done
		// after this view; in edit mode nothing is drawn.
		canvas.save();
		if (!this.isInEditMode()) {
			canvas.rotate(viewRotation, getWidth() * 0.5f, getHeight() * 0.5f);
			drawCompass(canvas);
		}
		super.onDraw(canvas);
		canvas.restore();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		setOnClickListener(new CompassClickListener());
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		mVisibility = visibility;
		// Wakes a refresh thread parked in wait, which then rereads mVisibility on its next pass.
		synchronized (refreshThread) {
			refreshThread.notify();
		}
	}

	class CompassClickListener implements View.OnClickListener {
		@Override
		public void onClick(View arg0) {
			// Any click on the compass passes 0.0F to BrightnessController.setBrightness.
			BrightnessController.setBrightness(0.0F);
		}
	}

	private static class CompassRefreshThread extends Thread {
		private volatile boolean stopped = false;
		private WeakReference<CompassView> viewRef;

		private CompassRefreshThread(CompassView view) {
			viewRef = new WeakReference<CompassView>(view);
		}

		public void setStopped(boolean state) {
			stopped = state;
			synchronized (this) {
				this.notify();
			}
		}

		@Override
		public void run() {
			while (!stopped) {
				try {
					CompassView view = viewRef.get();
					if (view == null) {
						break;
					}
					// A 100 ms sleep allows at most about ten heading checks per second.
					Thread.sleep(100);
					// Stays 0 until setSources has supplied both sources, so the compass is drawn
					// upright until then.
					float rotationDegrees = 0;
					if (view.activity != null && view.orientationProvider != null) {
						// The current display rotation is handed to the sensor before each read,
						// and element 0 of the returned orientation array is used as the view
						// rotation.
						view.orientationProvider.setDisplayRotation(view.activity
								.getWindowManager().getDefaultDisplay().getRotation());
						rotationDegrees = view.orientationProvider
								.getOrientationDegrees()[0];
					}
					// An unchanged heading causes no redraw, and the loop keeps polling every 100
					// ms even while the view is hidden.
					if (rotationDegrees != view.viewRotation) {
						view.setViewRotation(rotationDegrees);
						if (view.mVisibility == View.VISIBLE) {
							view.postInvalidate();
						} else {
							// sleep until the view becomes visible again, unless stopped or visible already
							synchronized (this) {
								if (!stopped && view.mVisibility != View.VISIBLE) this.wait();
							}
						}
					}
				} catch (InterruptedException e) {
					// An interrupt ends the thread, and only a new attach starts another.
					e.printStackTrace();
					break;
				}
			}
		}
	}

}
