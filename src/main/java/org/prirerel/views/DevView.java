/*
 * Shows one of two states, picked by distanceStatus, and a click flips between them. When true, it
 * draws a translucent white disc. When false, it draws a grey "distance off" text. A
 * DevRefreshThread redraws the view once per second while it is visible and parks while it is
 * hidden. The thread can also be held by pauseUpdates and released by resumeUpdates. It starts on
 * attach and ends on detach.
 */
package org.prirerel.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import org.prirerel.smartmapsoffline.R;

public class DevView extends View {
	 /**
	  * Scales by densityDpi over the 160 dpi baseline, so 9 dp on a 320 dpi screen gives 18 px.
	  */
	 public static float dpToPx(float dp, Context context){
	        return dp * ((float)context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
	    }
	 
	 public static void drawCenteredText(Canvas canvas, String text, Typeface tf, float fontSize, float x, float y, int color)
	 {
	    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    paint.setColor(color);
	    paint.setTypeface(tf);
	    paint.setTextSize(fontSize);

	    Rect bounds = new Rect();
	    paint.getTextBounds(text, 0, text.length() , bounds);
	    // Moving x left by half the text width and the baseline down by half the glyph height
	    // centres the text on the given point. For text 40 px wide and 10 px tall at (60, 60),
	    // drawing starts at (40, 65).
	    x -= (paint.measureText(text) / 2.0f);
	    y += (bounds.height() / 2.0f);
	    canvas.drawText(text, x, y, paint);
	 }

    Activity activity;

    private boolean distanceStatus=false;


    /**
     * Milliseconds between redraw requests from the refresh thread.
     */
    private final long refreshInterval=1000;

    private DevRefreshThread refreshThread=new DevRefreshThread(this);

    private int mVisibility = View.VISIBLE;

    public DevView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public DevView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Manually disable polling
     */
    public void pauseUpdates(){
        refreshThread.pause();
    }

    /**
     * Manually enable polling
     */
    public void resumeUpdates(){
        refreshThread.unpause();
    }
    private void drawIndicator(Canvas canvas){
        int h=this.getHeight(),w=this.getWidth();
        int x=w/2,y=h/2;
        // For h = 120 the disc has radius 50 and its centre is moved 2 px right and 2 px down from
        // the view centre; alpha 65 of 255 keeps it translucent.
        int offset=h/60;
        Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.FILL);
        p.setDither(true);
        p.setColor(Color.WHITE);
        p.setAlpha(65);

        canvas.drawCircle(x+offset,y+offset,(float)(h/2.4),p);


    }
    private void drawDistanceOff(Canvas canvas){
        int h=this.getHeight(),w=this.getWidth();
        int x=w/2,y=h/2;
        float fs=dpToPx(9, getContext());
        // The typeface is loaded from assets on every draw of the off state.
        Typeface tf=Typeface.createFromAsset(getContext().getAssets(), "opensans-bold.ttf");
        drawCenteredText(canvas, getResources().getString(R.string.distance_off), tf, fs, x,y, Color.GRAY);
    }

    public final synchronized void setActivity(Activity act){
        activity=act;
    }

    public synchronized boolean getDistanceStatus(){
        return distanceStatus;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A thread starts only once: attached again, the view gets a new one, paused as the last.
        if (refreshThread.getState() != Thread.State.NEW) {
            boolean paused = refreshThread.paused;
            refreshThread = new DevRefreshThread(this);
            refreshThread.paused = paused;
        }
        refreshThread.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        refreshThread.setStopped(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();


        if (!this.isInEditMode()){
            // Any exception thrown while drawing, such as from loading the typeface, is printed
            // rather than thrown out of onDraw.
            try {
                if (distanceStatus) {
                    drawIndicator(canvas);
                } else {
                    drawDistanceOff(canvas);
                }
            }catch (Exception ex){
                ex.printStackTrace();
            }

        }
        canvas.restore();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setOnClickListener(new DevToggleListener());
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        mVisibility = visibility;
        synchronized (refreshThread){
            refreshThread.notify();
        }
    }

    public synchronized void setDistanceStatus(boolean enabled){
        distanceStatus=enabled;
    }

    private static class DevRefreshThread extends Thread {
        private volatile boolean stopped = false;
        /**
         * Read and written under pauseLock so that pause, unpause and the blocking loop in run see
         * the same value.
         */
        private boolean paused;
    	private Object pauseLock;
        private WeakReference<DevView> viewRef;

        private DevRefreshThread(DevView view){
            viewRef=new WeakReference<DevView>(view);
            pauseLock=new Object();
            paused=false;
        }

        public void setStopped(boolean state){
            stopped=state;
            synchronized (this){
                this.notify();
            }
            // also releases a thread held by pause, so that it ends
            synchronized (pauseLock){
                pauseLock.notifyAll();
            }
        }

        @Override
        public void run() {
            while (!stopped) {
                try {
                    DevView view=viewRef.get();
                    if (view==null){
                        break;
                    }

                    // The sleep comes before the visibility check, so a redraw follows at most one
                    // interval after a state change.
                    Thread.sleep(view.refreshInterval);


                    if (view.mVisibility==View.VISIBLE){
                        view.postInvalidate();
                    } else {
                        // Parks until a visibility change, a click or setStopped calls notify on
                        // this thread object, unless one came first.
                        synchronized (this){
                            if (!stopped && view.mVisibility != View.VISIBLE) this.wait();
                        }
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
                // block while updates are paused
                synchronized (pauseLock){
                    // The pause check runs once per iteration, after the sleep and redraw, so a
                    // pause takes hold within about one interval. An ignored interrupt just
                    // repeats the check.
                    while (paused && !stopped){
                        try{
                            pauseLock.wait();
                        } catch (InterruptedException ignore){

                        }
                    }
                }
            }
        }

        /**
         * Only sets the flag without waking the thread, which blocks when it next reaches the
         * pause check.
         */
        public void pause(){
        	synchronized (pauseLock){
        		paused=true;
        	}
        }
        
        /**
         * Wakes a thread blocked in the pause loop; the loop then rechecks the flag and resumes
         * polling.
         */
        public void unpause(){
        	synchronized (pauseLock){
        		paused=false;
        		pauseLock.notifyAll();
        	}
        }
    }
    class DevToggleListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            // The click does not invalidate, so the new state appears at the thread's next
            // postInvalidate. The notify releases a thread parked because the view was hidden.
            distanceStatus=!distanceStatus;
            synchronized (refreshThread){
                refreshThread.notify();
            }
            if (distanceStatus){
                Toast.makeText(getContext(), "DevView controls enabled", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getContext(), "DevView controls disabled", Toast.LENGTH_LONG).show();
            }

        }
    }
}
