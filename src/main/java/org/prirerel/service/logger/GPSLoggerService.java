/*
 * Records GPS fixes as waypoints in a content provider, grouped into tracks and their segments.
 * startLogging inserts a track row, and startSegment then inserts a segment under it and switches
 * the state to logging. In that state setLoggingState starts the service, puts it in the
 * foreground and requests GPS fixes. onLocationChanged writes each fix under the current track and
 * segment, but only while the state is logging. pauseLogging only removes the updates, while
 * stopLogging also leaves the foreground and stops the service. The static running reference lives
 * from onCreate to onDestroy.
 */
package org.prirerel.service.logger;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.text.DateFormat;
import java.util.Date;

import org.prirerel.c.SegmentsContract.Tracks;
import org.prirerel.c.SegmentsContract.Waypoints;
import org.prirerel.smartmapsoffline.R;

/**
 * Records GPS fixes into the tracks provider. Logging state: 1 logging, 2 paused, 3 stopped. Each
 * start or resume opens a new segment of the track; while logging the service runs in the
 * foreground.
 */
public class GPSLoggerService extends Service implements LocationListener {

    /**
     * Used both to create the notification channel on API 26 and up and to build the notification,
     * so the two always name the same channel.
     */
    private static final String CHANNEL_ID = "TrackLogging";
    /** The service while it exists, so that a recorder knows its state before the binding completes. */
    private static GPSLoggerService running;

    /**
     * Handed to every client in onBind; getService returns this instance, so bound clients call
     * startLogging, pauseLogging and stopLogging on it directly.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * Created in onCreate, given every new state by setLoggingState, and released in onDestroy.
     */
    private WakeLockController wakeLockController;
    /**
     * Starts at 3 (stopped), so onLocationChanged drops fixes until a segment has been started.
     */
    private int loggingState = 3;
    /**
     * -1 until startLogging inserts a track; the id is the numeric last path segment of the URI
     * that insert returns.
     */
    private long trackId = -1;
    /**
     * Replaced by each startSegment; all later waypoints are inserted under this segment.
     */
    private long segmentId = -1;

    public class LocalBinder extends Binder {
        public GPSLoggerService getService() {
            return GPSLoggerService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here, before any bind completes, so getRunning already returns this instance.
        running = this;
        wakeLockController = new WakeLockController(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service, so
        // logging has to be started again by a client.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this);
        wakeLockController.release();
        running = null;
        super.onDestroy();
    }

    public static GPSLoggerService getRunning() {
        return running;
    }

    public int getLoggingState() {
        return loggingState;
    }

    public long getTrackId() {
        return trackId;
    }

    /**
     * The track is named after the current time in the locale's default date-time format, and the
     * same millisecond value is stored as its creation time. A first segment is then opened, which
     * starts logging.
     */
    public void startLogging() {
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put(Tracks.NAME, DateFormat.getDateTimeInstance().format(new Date(now)));
        values.put(Tracks.CREATION_TIME, now);
        trackId = ContentUris.parseId(getContentResolver().insert(Tracks.CONTENT_URI, values));
        startSegment();
    }

    /**
     * Removes the location updates, but the service stays started and in the foreground.
     */
    public void pauseLogging() {
        setLoggingState(2);
    }

    /**
     * Does not reopen the old segment: the fixes after a pause go into a new segment of the same
     * track.
     */
    public void resumeLogging() {
        startSegment();
    }

    public void stopLogging() {
        setLoggingState(3);
    }

    private void startSegment() {
        // Inserts an empty segment row at "<trackId>/segments" under the tracks URI; for example,
        // track 7 gives .../7/segments.
        segmentId = ContentUris.parseId(getContentResolver().insert(
                Uri.withAppendedPath(Tracks.CONTENT_URI, trackId + "/segments"), new ContentValues()));
        // segmentId is set before the state turns to 1 and updates are requested, so no fix of
        // this run lands in the previous segment.
        setLoggingState(1);
    }

    private void setLoggingState(int state) {
        loggingState = state;
        wakeLockController.setWakeLockHeld(state);
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (state == 1) {
            // Started as well as bound, so recording goes on when the screens unbind.
            startService(new Intent(this, GPSLoggerService.class));
            // Foreground notification id 1; the notification opens the current track, so trackId
            // has to be set before this point.
            startForeground(1, buildNotification());
            // Asks the GPS provider for fixes about once a second (1000 ms), with no minimum
            // distance between fixes.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
        } else {
            // Reached for both pause (2) and stop (3); only stop also leaves the foreground and
            // ends the service.
            locationManager.removeUpdates(this);
            if (state == 3) {
                // true also removes the ongoing notification.
                stopForeground(true);
                stopSelf();
            }
        }
    }

    private Notification buildNotification() {
        // Notification channels exist only from API 26 on; creating one again with the same id on
        // each start just updates it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.tracks_logging_title), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // Tapping the notification views the track being recorded.
        Intent view = new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(Tracks.CONTENT_URI, trackId));
        // Request code 0; FLAG_IMMUTABLE keeps the receiver from altering the intent, and
        // FLAG_UPDATE_CURRENT refreshes an existing matching pending intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, view,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // setOngoing keeps the user from swiping the notification away while logging runs.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.smartmaps)
                .setContentTitle(getString(R.string.tracks_logging_title))
                .setContentText(getString(R.string.tracks_logging_text))
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Drops fixes that arrive while paused or stopped, for example ones already queued when
        // updates were removed.
        if (loggingState != 1) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(Waypoints.TIME, location.getTime());
        values.put(Waypoints.LATITUDE, location.getLatitude());
        values.put(Waypoints.LONGITUDE, location.getLongitude());
        values.put(Waypoints.ALTITUDE, location.getAltitude());
        values.put(Waypoints.SPEED, location.getSpeed());
        values.put(Waypoints.ACCURACY, location.getAccuracy());
        // Path "<trackId>/segments/<segmentId>/waypoints"; for example, track 7, segment 3 gives
        // .../7/segments/3/waypoints.
        getContentResolver().insert(Uri.withAppendedPath(Tracks.CONTENT_URI,
                trackId + "/segments/" + segmentId + "/waypoints"), values);
    }

    /**
     * Status and provider callbacks are required by LocationListener but change nothing here.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
