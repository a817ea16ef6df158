/*
 * Runs the provider queries on the AsyncTask worker thread and keeps raw totals in fields. The
 * getters format those fields only after onPostExecute has passed the task to the listener. The
 * track row gives the title. Each segment's waypoints are then walked in order, and per-segment
 * state is reset so that neither time nor distance bridges the gap between segments.
 */
package org.prirerel.actions.stats;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.format.DateUtils;

import org.prirerel.c.SegmentsContract.Tracks;
import org.prirerel.c.SegmentsContract.Waypoints;
import org.prirerel.smartmapsoffline.R;

/**
 * Reads a track (URI tracks/<id>) with its segments and waypoints and works out its title, the
 * recorded time (the segments' durations, pauses left out), the distance within the segments,
 * the average speed over both, and the first and last waypoint times. Then hands itself to the
 * listener on the UI thread.
 */
public class StatsLoadTask extends AsyncTask<Uri, Void, Void> {

    /**
     * The application context, so the running task holds no reference to an activity.
     */
    private final Context context;
    private final StatsListener listener;

    /**
     * Stays empty when the track row or its name is missing.
     */
    private String title = "";
    /**
     * Milliseconds: the sum of each segment's span from its first to its last waypoint.
     */
    private long duration;
    /**
     * Metres, summed over consecutive waypoints within each segment.
     */
    private double distance;
    private long startTime;
    private long endTime;

    public StatsLoadTask(Context context, StatsListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Uri... params) {
        Uri trackUri = params[0];
        ContentResolver resolver = context.getContentResolver();
        Cursor track = resolver.query(trackUri, new String[]{Tracks.NAME}, null, null, null);
        if (track != null) {
            if (track.moveToFirst() && track.getString(0) != null) {
                title = track.getString(0);
            }
            track.close();
        }
        Uri segmentsUri = Uri.withAppendedPath(trackUri, "segments");
        Cursor segments = resolver.query(segmentsUri, new String[]{Tracks._ID}, null, null, null);
        if (segments == null) {
            // The task still posts to the listener, which then gets the title and zeros.
            return null;
        }
        // Reused output array; distanceBetween writes the distance in metres at index 0.
        float[] result = new float[1];
        while (segments.moveToNext()) {
            Cursor waypoints = resolver.query(
                    Uri.withAppendedPath(segmentsUri, segments.getLong(0) + "/waypoints"),
                    new String[]{Waypoints.TIME, Waypoints.LATITUDE, Waypoints.LONGITUDE}, null, null, null);
            if (waypoints == null) {
                continue;
            }
            // Reset for each segment, so a segment's first point never joins the previous
            // segment's last point.
            long first = 0;
            double lat = 0;
            double lon = 0;
            while (waypoints.moveToNext()) {
                long time = waypoints.getLong(0);
                if (waypoints.isFirst()) {
                    first = time;
                    if (startTime == 0) {
                        startTime = time;
                    }
                } else {
                    Location.distanceBetween(lat, lon, waypoints.getDouble(1), waypoints.getDouble(2), result);
                    distance += result[0];
                }
                // A segment with a single waypoint is both first and last and adds 0. endTime ends
                // as the last waypoint of the last segment that has rows.
                if (waypoints.isLast()) {
                    duration += time - first;
                    endTime = time;
                }
                lat = waypoints.getDouble(1);
                lon = waypoints.getDouble(2);
            }
            waypoints.close();
        }
        segments.close();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        listener.showStatistics(this);
    }

    public CharSequence getTitle() {
        return title;
    }

    public CharSequence getElapsedTime() {
        // Milliseconds to seconds; for example, 3,725,000 ms becomes 3725 s, shown as 1:02:05.
        return DateUtils.formatElapsedTime(duration / 1000);
    }

    public CharSequence getDistance() {
        // Metres to kilometres before formatting.
        return context.getString(R.string.tracks_distance_format, distance / 1000);
    }

    public CharSequence getAverageSpeed() {
        // Kilometres per hour: 12,000 m over 3,600,000 ms gives 12. A zero duration yields 0
        // instead of dividing by zero.
        double speed = duration > 0 ? distance / 1000 / (duration / 3600000d) : 0;
        return context.getString(R.string.tracks_speed_format, speed);
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }
}
