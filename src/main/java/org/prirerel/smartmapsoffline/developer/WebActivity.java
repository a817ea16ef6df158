/*
 * Demo screen for SmartProgressBar driven by four buttons: start, show an empty-state message,
 * switch from empty to progress, and stop. setProgressState records in progressStarted that
 * progress was requested before changing the bar.
 */
package org.prirerel.smartmapsoffline.developer;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import org.prirerel.smartmapsoffline.R;
import org.prirerel.views.SButton;
import org.prirerel.views.SmartProgressBar;

public class WebActivity extends AppCompatActivity {

    private SmartProgressBar progressBar;

    private SButton startButton, messageButton, progressButton, stopButton;

    protected boolean progressStarted = false;

    /**
     * true switches from the empty view into progress; false shows progress directly. Either way
     * progressStarted becomes true and is not reset in this class.
     */
    private void setProgressState(boolean useEmptyIndicator)  {
        progressStarted = true;
        if (useEmptyIndicator)
            progressBar.switchEmptyToProgress();
        else
            progressBar.showProgress();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_developer1);

        // Views are looked up once here; every button handler below uses these references.
        progressBar = findViewById(R.id.smartProgressBar);
        startButton = findViewById(R.id.controlsDemo1);
        messageButton = findViewById(R.id.controlsDemo2);
        progressButton = findViewById(R.id.controlsDemo3);
        stopButton = findViewById(R.id.controlsDemo4);

        startButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startProgress();
            }
        });

        messageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showMessage();
            }
        });

        progressButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setProgressState(true);
            }
        });

        stopButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                stopProgress();
            }
        });
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Coming back to the screen first stops the bar, then shows progress if the bar reports it
        // is not running.
        progressBar.stop();
        if (!progressBar.isRunning())
            progressBar.showProgress();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public void startProgress() {
        progressBar.start();
    }
    public void stopProgress() {
        progressBar.stop();
    }
    /**
     * Sets the empty text and image before showEmpty so the empty view shows this content.
     */
    public void showMessage() { progressBar.setEmptyContent(R.string.desc_empty, R.drawable.empty_list);
        progressBar.showEmpty();
    }
}
