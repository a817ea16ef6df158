/*
 * Screen with four buttons that drives the GPS logging service through a TrackRecorder, which is
 * bound only while the screen is in the foreground. onResume binds it and, once bound, shows only
 * the buttons that fit the current state. onPause unbinds it. A click sends the matching command
 * to the bound service, sets a result code and closes the screen.
 */
package org.prirerel.actions;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import org.prirerel.c.TrackRecorder;
import org.prirerel.service.logger.GPSLoggerService;
import org.prirerel.smartmapsoffline.R;

/**
 * Start, pause, resume or stop track logging. Result: RESULT_OK when logging (re)started, -100
 * when paused, -101 when stopped; Back leaves it unchanged.
 */
public class ControlTracking extends AppCompatActivity implements View.OnClickListener {

    /**
     * Owns the binding for this screen. It is connected in onResume and disconnected in onPause,
     * so the binding never outlives the visible screen.
     */
    private final TrackRecorder trackRecorder = new TrackRecorder();

    private View startButton;
    private View pauseButton;
    private View resumeButton;
    private View stopButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.control_tracking);
        setTitle(R.string.tracks_control_title);
        startButton = findViewById(R.id.logcontrol_start);
        pauseButton = findViewById(R.id.logcontrol_pause);
        resumeButton = findViewById(R.id.logcontrol_resume);
        stopButton = findViewById(R.id.logcontrol_stop);
        startButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        resumeButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The buttons fitting the logging state show once the service is bound.
        trackRecorder.connect(this, new Runnable() {
            @Override
            public void run() {
                // Example: state 2 (paused) shows Resume and Stop, and state 3 (stopped) shows
                // only Start. Stop is hidden exactly when Start is shown.
                int state = trackRecorder.getLoggingState();
                startButton.setVisibility(state == 3 ? View.VISIBLE : View.GONE);
                pauseButton.setVisibility(state == 1 ? View.VISIBLE : View.GONE);
                resumeButton.setVisibility(state == 2 ? View.VISIBLE : View.GONE);
                stopButton.setVisibility(state != 3 ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    protected void onPause() {
        trackRecorder.disconnect(this);
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        GPSLoggerService service = trackRecorder.getService();
        // A click before the binding completes does nothing and leaves the screen open, so no
        // result is set.
        if (service == null) {
            return;
        }
        int result;
        if (v == startButton) {
            service.startLogging();
            result = Activity.RESULT_OK;
        } else if (v == resumeButton) {
            service.resumeLogging();
            result = Activity.RESULT_OK;
        } else if (v == pauseButton) {
            service.pauseLogging();
            result = -100;
        } else {
            service.stopLogging();
            result = -101;
        }
        // The caller tells the outcomes apart by this code alone; no data intent is attached.
        setResult(result);
        finish();
    }
}
