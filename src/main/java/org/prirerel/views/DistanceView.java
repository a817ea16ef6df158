/*
 * Draws a round translucent badge with the distance reported by a LocationOverlay and refreshes it
 * from a background thread. The thread holds the view only weakly; each loop it sleeps
 * updateIntervalMillis and, while distanceStatus is on, reads distance and accuracy from the
 * source, asking for a redraw only when the distance changed and the view is visible. Attaching
 * starts the thread, detaching asks it to stop, and pauseUpdates/resumeUpdates hold it at a pause
 * lock. onDraw chooses the distance readout or an "off" label by distanceStatus. Until setSources
 * supplies both objects, the thread reports -1 and the badge shows "?".
 */
package org.prirerel.views;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;

import org.prirerel.smartmapsoffline.R;
import org.prirerel.smartmapsoffline.location.LocationOverlay;

public class DistanceView extends View {

    public interface DistanceClickListener {
        void onDistanceClick();
    }

    /**
     * Last distance in meters read by the thread; -1 means no reading. It starts at 0, which
     * drawDistance treats as a distance of 9 or less.
     */
    private float distance;
    private boolean distanceStatus = false;
    /**
     * Readings whose accuracy is 100 or more are drawn as "?" instead of a number.
     */
    private float accuracy;
    private DistanceClickListener distanceListener;
    /**
     * Pause between polls, in milliseconds; the first poll comes one interval after the thread
     * starts.
     */
    private final long updateIntervalMillis = 1000;
    /**
     * Created with the view and started only when the view is attached to a window; replaced by a
     * new one when the view is attached again.
     */
    private DistanceUpdateThread updateThread = new DistanceUpdateThread(
            this
    );
    protected SharedPreferences preferences;
    Activity activity;
    LocationOverlay locationSource;
    /**
     * Last visibility given by onVisibilityChanged; the thread checks it to choose between
     * invalidating and waiting.
     */
    private int mVisibility = View.VISIBLE;
    /**
     * Used only for distances above 9, so the two-digit padding never shows: 123.6 m is drawn as
     * "124".
     */
    DecimalFormat integerFormat     = new DecimalFormat("00");
    /**
     * Used above 9999 m: 12345 m in km becomes 12.345 and is drawn as "12.3".
     */
    DecimalFormat oneDecimalFormat  = new DecimalFormat("00.0");


    public DistanceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Default shared preferences supply measure_unit when drawing.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public DistanceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * For example, 10 m gives 32.808 ft.
     */
    private double metersToFeet(double meters) {
        return	meters *  3.2808;
    }
    /**
     * For example, 16093 m gives about 10.0 miles.
     */
    private float metersToMiles(float meters) {
        return	meters *  0.0006213712f;
    }

    /**
     * Draws a translucent disc, then text chosen by the reading. Distance -1 or accuracy of 100 or
     * more draws one large "?". Above 9999 m it draws the value in km or miles with one decimal,
     * over the raw measure_unit value. From 10 to 9999 m it draws whole meters or feet, over a
     * localized unit label. At 9 m or less it draws the two distance_in_place strings.
     */
    private void drawDistance(Canvas canvas) {
        int     height      = this.getHeight();
        int     width       = this.getWidth();
        int     centerX     = width / 2;
        int     centerY     = height / 2;
        // The two text lines sit this far above and below the centre; a 240 px tall view gives 30
        // px.
        int     offset      = height / 8;
        // The disc centre is shifted right and down by height/60, 4 px each for a 240 px tall
        // view.
        int     offsetX     = height / 60;
        int     offsetY     = height / 60;

        // Background
        Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setStyle(Paint.Style.FILL);
        bgPaint.setDither(true);
        bgPaint.setColor(Color.WHITE);
        bgPaint.setAlpha(65);
        // Radius height/2.4, so a 240 px tall view gets a 100 px disc.
        canvas.drawCircle(centerX + offsetX, centerY + offsetY, (float) (height / 2.4), bgPaint);

        float   textSize    = getResources().getDimension(
                R.dimen.widgetTextSize);
        // The font asset is loaded again on each draw.
        Typeface typeface   = Typeface.createFromAsset(getContext().getAssets(),
                "opensans-bold.ttf");
        String  toDisplay   = getResources().getString(R.string.distance_in_place_1);
        // Any measure_unit value other than "km" is treated as imperial (miles and feet).
        String  unit        = preferences != null
                ? preferences.getString("measure_unit", "km")
                : "km";
        String  units       = getResources().getString(R.string.distance_in_place_2);

        if (this.distance != -1 && accuracy < 100) {
            if (distance > 9999) {
                float value;
                if (unit.equals("km")) {
                    value = distance / 1000.0f;
                } else {
                    value = metersToMiles(distance);
                }

                toDisplay = oneDecimalFormat.format(value);
                drawCenteredText(canvas, toDisplay,
                        typeface, textSize, centerX, centerY - offset, Color.BLACK);
                drawCenteredText(canvas,  unit, typeface, textSize,
                        centerX, centerY + offset, Color.BLACK);
            } else {
                // At 9 m or less, toDisplay and units keep the distance_in_place strings set
                // above.
                if (distance > 9) {
                    if (unit.equals("km")) {
                        units       = getResources().getString(R.string.distance_meter);
                        toDisplay   = integerFormat.format(distance);
                    } else {
                        // For example, 100 m becomes 328.08 ft and is drawn as "328".
                        float feet  = (float) metersToFeet(distance);
                        toDisplay   = integerFormat.format(feet);
                        units       = getResources().getString(R.string.distance_feet);
                    }
                }
                drawCenteredText(canvas, toDisplay,
                        typeface, textSize, centerX, centerY - offset,
                        Color.BLACK);
                drawCenteredText(canvas,  units, typeface, textSize,
                        centerX, centerY + offset, Color.BLACK);
            }
        } else {
            toDisplay = "?";
            drawCenteredText(canvas, toDisplay,
                    typeface,
                    getResources().getDimension(R.dimen.widgetBigTextSize),
                    centerX, centerY, Color.BLACK);
        }
    }

    /**
     * Draws only the gray distance_off label at the view centre.
     */
    private void drawDistanceOff(Canvas canvas) {
        int     height      = this.getHeight();
        int     width       = this.getWidth();
        int     centerX     = width / 2;
        int     centerY     = height / 2;
        float   textSize    = getResources().getDimension(
                R.dimen.widgetTextSize);
        Typeface typeface   = Typeface.createFromAsset(getContext().getAssets(),
                "opensans-bold.ttf");
        String  toDisplay   = getResources().getString(R.string.distance_off);

        drawCenteredText(canvas, toDisplay, typeface, textSize, centerX,
                centerY, Color.GRAY);
    }

    /**
     * Draws text centered horizontally by its measured width and vertically by half its tight
     * bounds height. With bounds 40 px tall, the baseline goes 20 px below y.
     */
    private static void drawCenteredText(Canvas canvas, String text,
                                         Typeface typeface, float textSize, float x, float y, int color) {

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(color);
        textPaint.setTypeface(typeface);
        textPaint.setTextSize(textSize);

        Rect bounds = new Rect();
        // Center the text on the given point.
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        float width = textPaint.measureText(text);

        canvas.drawText(text,  x - width / 2, y + bounds.height() / 2.0f, textPaint);
    }

    private void setViewDistance(float distance) {
        this.distance = distance;
    }

    /**
     * Both values must be non-null before the thread reads real distances.
     */
    public final synchronized void setSources(Activity activity, LocationOverlay locationOverlay) {
        this.activity       = activity;
        this.locationSource = locationOverlay;
    }

    public synchronized boolean getDistanceStatus() {
        return distanceStatus;
    }

    /**
     * The thread can be started only once. A view that is attached again gets a new thread object,
     * paused as the last one.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (updateThread.getState() != Thread.State.NEW) {
            boolean paused = updateThread.paused;
            updateThread = new DistanceUpdateThread(this);
            updateThread.paused = paused;
        }
        updateThread.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Sets the stop flag and wakes any wait; the sleep is not interrupted, so the thread ends
        // up to one interval later.
        updateThread.requestStop(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The save/restore pair keeps canvas state changes made by the drawing helpers from
        // reaching later drawing.
        canvas.save();
        // In the layout editor nothing is drawn.
        if(!isInEditMode()) {
            try {
                if (distanceStatus) {
                    drawDistance(canvas);
                } else {
                    drawDistanceOff(canvas);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        canvas.restore();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Clicks go to the DistanceClickListener, if one is set.
        setOnClickListener(new DistanceClickHandler());
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        mVisibility = visibility;
        // Holding the thread's monitor allows notify, which wakes run if it waits because the view
        // was hidden; the thread then goes on with its next loop.
        synchronized (updateThread){
            updateThread.notify();
        }
    }

    public synchronized void setDistanceStatus(boolean distanceStatus) {
        this.distanceStatus = distanceStatus;
    }

    public void setDistanceViewListener(DistanceClickListener listener) {
        this.distanceListener = listener;
    }

    /**
     * Takes effect at the end of the thread's current loop, where it waits on pauseLock until
     * resumeUpdates or a stop.
     */
    public void pauseUpdates() {
        updateThread.pause();
    }

    public void resumeUpdates() {
        updateThread.unpause();
    }

    /**
     * The weak reference lets the view be collected while the thread runs; run returns once it is
     * gone.
     */
    private static class DistanceUpdateThread extends Thread {
        private volatile boolean stopped = true;
        /**
         * Guarded by pauseLock, except for the direct copy in onAttachedToWindow, which is made
         * before the new thread starts.
         */
        private boolean paused;
        private WeakReference<DistanceView> viewRef;
        /**
         * A separate monitor from the thread object, which the visibility wait uses.
         */
        private Object pauseLock;

        private DistanceUpdateThread(final DistanceView view) {
            super();
            this.stopped    = false;
            this.viewRef    = new WeakReference<>(view);
            this.pauseLock  = new Object();
            this.paused     = false;
        }

        /**
         * Wakes both the visibility wait and the pause wait, so each can read the new flag.
         */
        public void requestStop(final boolean state) {
            stopped = state;

            synchronized (this) {
                this.notify();
            }
            // also releases a thread held by pause, so that it ends
            synchronized (pauseLock) {
                pauseLock.notifyAll();
            }
        }

        @Override
        public void run() {
            while (!stopped) {
                try {
                    final DistanceView view = viewRef.get();

                    if (view == null) {
                        return;
                    }

                    // Sleeps before the first read; an interrupt here ends the thread through the
                    // catch below.
                    Thread.sleep(view.updateIntervalMillis);

                    if (view.distanceStatus) {
                        // Stays -1 when either source is missing, and that value is stored like a
                        // reading.
                        float distance = -1;
                        if (view.activity != null && view.locationSource != null) {
                            distance = view.locationSource.getDistance();
                            view.accuracy = view.locationSource.getAccuracy();
                        }

                        // Invalidates only when the value changes. While the view is hidden, the
                        // thread waits until a visibility change or requestStop notifies it, unless
                        // one came first.
                        if (distance != view.distance) {
                            view.setViewDistance(distance);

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
                    return;
                }

                // The pause is checked after each poll; the loop ends when paused is cleared or a
                // stop is requested.
                synchronized (pauseLock) {
                    while (paused && !stopped) {
                        try {
                            pauseLock.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }
        }

        public void pause() {
            synchronized (pauseLock) {
                paused = true;
            }
        }

        public void unpause() {
            synchronized (pauseLock) {
                paused = false;
                pauseLock.notifyAll();
            }
        }

    }

    /**
     * Does nothing when no listener is set.
     */
    class DistanceClickHandler implements OnClickListener {
        @Override
        public void onClick(View v) {
            if (distanceListener != null) {
                distanceListener.onDistanceClick();
            }
        }

    }
}
