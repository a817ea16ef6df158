/*
 * Shows statistics for one track content URI: elapsed time, average speed, distance, start and end
 * time, plus a title. On each resume it starts a StatsLoadTask and registers a content observer on
 * that URI, which reloads on changes until onPause unregisters it. The task calls back
 * showStatistics, which fills the views and clears the loading flag. The URI comes from the
 * launching intent, or from its last path segment saved across recreation.
 */
package org.prirerel.actions;

import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TextView;

import org.prirerel.actions.stats.StatsListener;
import org.prirerel.actions.stats.StatsLoadTask;
import org.prirerel.c.SegmentsContract;
import org.prirerel.smartmapsoffline.R;
import org.prirerel.smartmapsoffline.util.LibraryChecker;

public class Statistics extends AppCompatActivity implements StatsListener {

	/**
	 * Set in onCreate, before onResume uses it to load and to register the observer.
	 */
	private Uri trackUri = null;

	/**
	 * True from the start of a load until showStatistics runs, so the observer skips changes in
	 * between instead of starting a second task.
	 */
	private boolean loading;
	private boolean homeUpEnabled;

	private TextView elapsedTimeView;
	private TextView averageSpeedView;
	private TextView distanceView;
	private TextView startTimeView;
	private TextView endTimeView;

	// Reloads the statistics when the track changes, unless a load is already running
	private final ContentObserver observer = new ContentObserver(new Handler()) {

		@Override
		public void onChange(boolean selfChange) {
			if (!loading) {
				loadStatistics();
			}
		}

	};

	/**
	 * Sets the flag before executing; the task reports back through showStatistics because this
	 * activity is passed as the listener.
	 */
	private void loadStatistics() {
		loading = true;
		new StatsLoadTask(this, this).execute(trackUri);
	}

	@Override
	public void showStatistics(StatsLoadTask task) {
		elapsedTimeView.setText(task.getElapsedTime());
		averageSpeedView.setText(task.getAverageSpeed());
		distanceView.setText(task.getDistance());
		// Start and end times are shown as raw long values, without formatting.
		startTimeView.setText(Long.toString(task.getStartTime()));
		endTimeView.setText(Long.toString(task.getEndTime()));
		setTitle(task.getTitle());
		loading = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		homeUpEnabled = LibraryChecker.hasSupportLibrary();
		setContentView(R.layout.statistics);
		if (homeUpEnabled) {
			android.support.v7.app.ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setHomeButtonEnabled(true);
				actionBar.setDisplayUseLogoEnabled(true);
			}
		}
		elapsedTimeView = findViewById(R.id.stat_elapsedtime);
		averageSpeedView = findViewById(R.id.stat_averagespeed);
		distanceView = findViewById(R.id.stat_distance);
		startTimeView = findViewById(R.id.stat_starttime);
		endTimeView = findViewById(R.id.stat_endtime);

		// Saved state wins over the intent; only the last path segment was stored, so a segment
		// "7" is rebuilt as CONTENT_URI/7.
		if ((savedInstanceState != null)
				&& savedInstanceState.containsKey("TRACKURI")) {
			trackUri = Uri.withAppendedPath(SegmentsContract.CONTENT_URI,
					savedInstanceState.getString("TRACKURI"));
		} else {
			trackUri = getIntent().getData();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getContentResolver().unregisterContentObserver(observer);
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		if (inState != null) {
			super.onRestoreInstanceState(inState);
		}
		if ((inState != null) && inState.containsKey("TRACKURI")) {
			trackUri = Uri.withAppendedPath(SegmentsContract.CONTENT_URI,
					inState.getString("TRACKURI"));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		loadStatistics();

		// With notifyForDescendants true, changes to URIs below the track also trigger a reload.
		getContentResolver().registerContentObserver(trackUri, true, observer);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the last segment is kept; onCreate and onRestoreInstanceState rebuild the full URI
		// from it.
		outState.putString("TRACKURI", trackUri.getLastPathSegment());
	}

}
