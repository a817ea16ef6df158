/*
 * Draws a two-coloured direction arrow and turns it to follow the bearing read from a
 * LocationOverlay. A DirectionRefreshThread polls the overlay every 5 s while directionStatus is
 * true. The thread stores the bearing and accuracy, and asks for a redraw when the bearing changes
 * and the view is visible. When directionStatus is false, the thread returns the rotation to 0,
 * and onDraw paints the arrow in the disabled colour. Clicking the view opens a confirmation
 * dialog. Confirming turns direction off, stores that in SettingsStore and tells the registered
 * DirectionStatusListener. The thread's lifetime follows attach and detach, and it can be paused
 * by hand.
 */
package org.prirerel.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import java.lang.ref.WeakReference;

import org.prirerel.smartmapsoffline.R;
import org.prirerel.smartmapsoffline.database.SettingsStore;
import org.prirerel.smartmapsoffline.location.LocationOverlay;

public class DirectionView extends View {
    /**
     * Called with false once the user confirms turning direction off in the dialog.
     */
    public interface DirectionStatusListener{
        public void onStatusChanged(boolean state);
    }

    /**
     * Created lazily by whichever draw method runs first and then shared by both, so the settings
     * given at creation stay for the life of the view.
     */
    private Paint paint, strokePaint;
    private Path path = new Path();
    private Point pointA = new Point(), pointB = new Point(), pointC = new Point();

    LocationOverlay locationData;
    private SettingsStore settingsStore;

    private int arrowColor1, arrowColor2, disabledColor,slateColor;
    /**
     * Written by the refresh thread and read by onDraw. Accuracy stays 0 until the overlay has
     * been read, and 0 counts as no usable fix.
     */
    private float viewRotation,accuracy;

    private volatile int mVisibility = View.VISIBLE;

    Activity activity;

    private volatile boolean directionStatus=false;
    private DirectionStatusListener viewListener;

    /**
     * Milliseconds the refresh thread sleeps between bearing reads.
     */
    private final long refreshInterval=5000;

    private DirectionRefreshThread refreshThread=new DirectionRefreshThread(this);


    public DirectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initColors();
        if (settingsStore==null){
            // SettingsStore is taken from its getInstance factory; the dialog writes the off state
            // to it.
            settingsStore=SettingsStore.getInstance(context);
        }
    }

    public DirectionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initColors();
        if (settingsStore==null){
            settingsStore=SettingsStore.getInstance(context);
        }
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
    private void drawEnabledArrows(Canvas canvas) {
        if (paint == null) {
            paint = new Paint();
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setAntiAlias(true);
        }
        paint.setColor(arrowColor1);
        if (strokePaint==null){
        	strokePaint=new Paint();
        	strokePaint.setStyle(Paint.Style.STROKE);
        	strokePaint.setAntiAlias(true);
            strokePaint.setDither(true);
            strokePaint.setStrokeJoin(Paint.Join.ROUND);
        	strokePaint.setStrokeWidth(0.75f);
        }
        // With accuracy 30 or 70 the outline is slateColor. With 0, or with 100 and above, it is
        // white.
        strokePaint.setColor(accuracy!=0f && accuracy<100f ? slateColor : Color.WHITE);
        int h = this.getHeight(), w = this.getWidth();
        int x = w / 2, y = h / 2;
        // Worked example with h=200 and w=120: x=60, y=100, y1=20, wingOffset=20, y3=40. A=(60,120),
        // B=(80,140) and C=(60,40) give the right half: tip at the top, notch at A, wing at B. The
        // left half mirrors B to (40,140).
        int y1=h/10;
        int wingOffset=w/6;
        int y3=y1*2;
        pointA.set(x, y + y1);
        pointB.set(x + wingOffset, y + y3);
        pointC.set(x, y3);
        // A fill in the arrow colours needs accuracy above 0 and below 50. For example, 30 gives
        // arrowColor1 and arrowColor2, while 70 or 0 paints both halves in disabledColor.
        paint.setColor(accuracy!=0f && accuracy<50f ? arrowColor1 : disabledColor);
        canvas.drawPath(trianglePath(pointA, pointB, pointC), paint);
        canvas.drawLine(pointC.x, pointC.y, pointB.x, pointB.y, strokePaint);
        // The right half strokes only its two outer edges; the shared centre line C–A is stroked
        // once, with the left half.
        canvas.drawLine(pointB.x, pointB.y, pointA.x, pointA.y, strokePaint);

        pointA.set(x, y + y1);
        pointB.set(x - wingOffset, y + y3);
        pointC.set(x, y3);
        paint.setColor(accuracy!=0f && accuracy<50f ? arrowColor2 : disabledColor);
        canvas.drawPath(trianglePath(pointA, pointB, pointC), paint);
        canvas.drawLine(pointC.x, pointC.y, pointB.x, pointB.y, strokePaint);
        canvas.drawLine(pointB.x, pointB.y, pointA.x, pointA.y, strokePaint);        
        canvas.drawLine(pointC.x, pointC.y, pointA.x, pointA.y, strokePaint);        
    }
    /**
     * Same geometry as drawEnabledArrows, with both halves in disabledColor and a white outline
     * whatever the accuracy.
     */
    private void drawDisabledArrows(Canvas canvas) {
        if (paint == null) {
            paint = new Paint();
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setAntiAlias(true);
        }
        paint.setColor(disabledColor);
        // If this method creates strokePaint first, it has no dither or round join, and the
        // enabled arrows then use it that way too.
        if (strokePaint==null){
        	strokePaint=new Paint();
        	strokePaint.setStyle(Paint.Style.STROKE);
        	strokePaint.setAntiAlias(true);
        	strokePaint.setStrokeWidth(0.75f);
        }
        strokePaint.setColor(Color.WHITE);
        int h = this.getHeight(), w = this.getWidth();
        int x = w / 2, y = h / 2;
        int y1=h/10;
        int wingOffset=w/6;
        int y3=y1*2;
        pointA.set(x, y + y1);
        pointB.set(x + wingOffset, y + y3);
        pointC.set(x, y3);
        paint.setColor(disabledColor);
        canvas.drawPath(trianglePath(pointA, pointB, pointC), paint);
        canvas.drawLine(pointC.x, pointC.y, pointB.x, pointB.y, strokePaint);
        canvas.drawLine(pointB.x, pointB.y, pointA.x, pointA.y, strokePaint);

        pointA.set(x, y + y1);
        pointB.set(x - wingOffset, y + y3);
        pointC.set(x, y3);
        paint.setColor(disabledColor);
        canvas.drawPath(trianglePath(pointA, pointB, pointC), paint);
        canvas.drawLine(pointC.x, pointC.y, pointB.x, pointB.y, strokePaint);
        canvas.drawLine(pointB.x, pointB.y, pointA.x, pointA.y, strokePaint);
        canvas.drawLine(pointC.x, pointC.y, pointA.x, pointA.y, strokePaint);
    }


    private void setViewRotation(float rotation) {
        viewRotation = rotation;
    }

    private void initColors() {

        arrowColor1 = getResources().getColor(R.color.direction_arrow1);
        arrowColor2 = getResources().getColor(R.color.direction_arrow2);
        disabledColor = getResources().getColor(R.color.direction_disable);
        slateColor=getResources().getColor(R.color.slate_gray);
    }

    /**
     * Until both sources are given, the refresh thread keeps the rotation at 0 and the accuracy
     * unchanged.
     */
    public final synchronized void attachSources(Activity act,  LocationOverlay locDataProvider){
        activity=act;
        locationData=locDataProvider;

    }

    public synchronized boolean getDirectionStatus(){
        return directionStatus;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A thread starts only once: attached again, the view gets a new one, paused as the last.
        if (refreshThread.getState() != Thread.State.NEW) {
            boolean paused = refreshThread.paused;
            refreshThread = new DirectionRefreshThread(this);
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
            try {
                // Rotation is applied between save and restore, and an exception from drawing is
                // printed rather than thrown out of onDraw.
                canvas.rotate(viewRotation, getWidth() * 0.5f, getHeight() * 0.5f);

                if (directionStatus) {
                    drawEnabledArrows(canvas);
                } else {

                    drawDisabledArrows(canvas);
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
        setOnClickListener(new DirectionDialogListener());
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        mVisibility = visibility;
        // Wakes a refresh thread parked in wait so it rereads mVisibility.
        synchronized (refreshThread){
            refreshThread.notify();
        }
    }

    public synchronized void setDirectionStatus(boolean enabled){
        directionStatus=enabled;
    }

    public void setDirectionViewListener(DirectionStatusListener listener){
        this.viewListener=listener;
    }

    private static class DirectionRefreshThread extends Thread {
        /**
         * Each thread instance is used once; onAttachedToWindow creates a new one when the old one
         * has already run.
         */
        private volatile boolean stopped = true;
        private boolean paused;
    	private Object pauseLock;
        private WeakReference<DirectionView> viewRef;

        private DirectionRefreshThread(DirectionView view){
            stopped=false;
            viewRef=new WeakReference<DirectionView>(view);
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
                    DirectionView view=viewRef.get();
                    if (view==null){
                        break;
                    }

                    // The sleep comes first, so a bearing change shows up at the earliest 5 s
                    // after the previous check.
                    Thread.sleep(view.refreshInterval);

                    float rotationDegrees=0;
                    if (view.directionStatus){
                        // Without both sources, rotationDegrees stays 0 and the arrow turns back
                        // to upright.
                        if (view.activity!=null && view.locationData!=null) {

                            rotationDegrees=view.locationData.getBearing();
                            view.accuracy=view.locationData.getAccuracy();

                        }
                        // An unchanged bearing causes no redraw and no wait, and polling goes on.
                        if (rotationDegrees != view.viewRotation) {
                            view.setViewRotation(rotationDegrees);
                            if (view.mVisibility == View.VISIBLE) {
                                view.postInvalidate();
                            } else {
                                // Parks until a visibility change, the dialog confirmation or
                                // setStopped notifies this thread object, unless one came first.
                                // After waking, the loop sleeps another 5 s before the next check.
                                synchronized (this) {
                                    if (!stopped && view.mVisibility != View.VISIBLE) this.wait();
                                }
                            }
                        }
                    } else {
                        // With direction off, the arrow is reset to 0 just once; later passes find
                        // 0 and do nothing.
                        if (0!=view.viewRotation){
                            view.setViewRotation(0);
                            if (view.mVisibility == View.VISIBLE) {
                                view.postInvalidate();
                            } else {
                                synchronized (this) {
                                    if (!stopped && view.mVisibility != View.VISIBLE) this.wait();
                                }
                            }
                        }
                    }

                         
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
                // block while updates are paused
                synchronized (pauseLock){
                    // The pause check runs once per iteration, after the sleep, so a pause takes
                    // hold within about one interval; an ignored interrupt repeats the check.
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
         * Only sets the flag; the thread blocks when it next reaches the pause check.
         */
        public void pause(){
        	synchronized (pauseLock){
        		paused=true;
        	}
        }
        
        /**
         * Wakes a thread blocked in the pause loop so it goes back to polling.
         */
        public void unpause(){
        	synchronized (pauseLock){
        		paused=false;
        		pauseLock.notifyAll();
        	}
        }
    }
    class DirectionDialogListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            // Asks the user to confirm turning direction off. The dialog cannot be cancelled, so
            // one of the two buttons must be chosen, and "no" leaves everything unchanged.
            new AlertDialog.Builder(getContext())
                    .setIcon(getResources().getIdentifier("smartmaps","drawable",getContext().getPackageName()))
                    .setTitle(getResources().getString(R.string.direction))
                    .setMessage(getResources().getString(R.string.direction_disabled))
                    .setPositiveButton(getResources().getString(R.string.dialog_yes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // The notify wakes a thread parked while the view was hidden.
                                    // Its next pass sees directionStatus false and resets the
                                    // rotation to 0.
                                    directionStatus=false;
                                    synchronized (refreshThread){
                                        refreshThread.notify();
                                    }

                                    // Both the field and the setter on SettingsStore get the off
                                    // state.
                                    if (settingsStore!=null){
                                    	settingsStore.directionActive=false;
                                        settingsStore.setDirectionActive(false);
                                    }
                                    // The listener hears of the change only when the user
                                    // confirms; the negative button calls nothing.
                                    if (viewListener!=null){
                                        viewListener.onStatusChanged(false);
                                    }
                                }

                            }).setCancelable(false)
                            .setNegativeButton(getResources().getString(R.string.dialog_no),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                        }
                                    }).show();
        }
    }


}
