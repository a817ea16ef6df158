/*
 * Drives track recording end to end under Robolectric. ControlTracking's buttons start, pause,
 * resume and stop GPSLoggerService, and simulated GPS fixes from the shadow LocationManager reach
 * the service. The tests read the stored waypoints back through the tracks provider's segments and
 * waypoints URIs, check the map screen for the live polyline, the picked track and its end
 * markers, and check TrackList and Statistics for listing and figures. setUp hands the one service
 * instance built per test to every bindService call, so ControlTracking, TrackRecorder and the
 * assertions all see the same service and its track id. AsyncTasks run inline and the main looper
 * is idled after each fix, so results are visible right after each call.
 */
package org.prirerel.actions;

import org.prirerel.smartmapsoffline.SampleMap;
import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.overlay.Polyline;
import org.prirerel.c.SegmentsContract.Tracks;
import org.prirerel.c.TrackRecorder;
import org.prirerel.service.logger.GPSLoggerService;
import org.prirerel.smartmapsoffline.R;
import org.prirerel.smartmapsoffline.location.GPSTracker;
import org.prirerel.smartmapsoffline.maps.BaseActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Tracks as the app joins them: the map's tracking button, ControlTracking, GPSLoggerService
 * writing device fixes into the tracks provider, the track list, the track drawn on the map and
 * its statistics.
 */
@RunWith(RobolectricTestRunner.class)
public class TracksTest {

    /**
     * Fixed base time. Every fix time is an offset from it, and fix() derives the elapsed-realtime
     * clock from the same offset.
     */
    private static final long T0 = 1700000000000L;
    /**
     * Colour of the polyline for the track being recorded. line() finds the live track by this
     * exact ARGB value, so any change of alpha or hue in the app breaks the lookup.
     */
    private static final int LIVE = Color.argb(210, 113, 105, 252);

    private Application app;
    /**
     * Kept so tearDown can destroy the service. The tests read its current track id through
     * service.
     */
    private ServiceController<GPSLoggerService> serviceController;
    private GPSLoggerService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The bundled sample map installed, as the first start leaves it.
        SampleMap.install(app);
        // Both location permissions are granted before any activity or service checks them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager locationManager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // Location and the GPS provider are both switched on, since every simulated fix is given
        // to the GPS provider.
        locationManager.setLocationEnabled(true);
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // What Android does on bindService: hand the running service's binder to the caller.
        serviceController = Robolectric.buildService(GPSLoggerService.class).create();
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GPSLoggerService.class), service.onBind(null));
        // AsyncTasks run at once on the calling thread, so provider queries and writes started by
        // the app have finished when the call that started them returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // Destroys the service built in setUp, so each test starts from a fresh one.
        serviceController.destroy();
    }

    /**
     * Runs every task queued on the paused main looper, which delivers pending callbacks such as
     * service connections and location updates.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs ControlTracking as started, taps one of its buttons and returns the result code. */
    private int control(Intent intent, int button) {
        // setup() takes the activity through create, start and resume before the click.
        ActivityController<ControlTracking> controller = Robolectric.buildActivity(ControlTracking.class, intent).setup();
        controller.get().findViewById(button).performClick();
        // Read before the activity is torn down. The tests expect RESULT_OK for start and resume,
        // -100 for pause and -101 for stop.
        int result = shadowOf(controller.get()).getResultCode();
        // Ends the lifecycle, so each control() call uses its own ControlTracking instance.
        controller.pause().stop().destroy();
        return result;
    }

    private int control(int button) {
        return control(new Intent(app, ControlTracking.class), button);
    }

    private int loggingState() {
        // A throwaway recorder connected through the binder registered in setUp. idle() delivers
        // the connection before the state is read, and the tests expect 1 while recording, 2 while
        // paused and 3 after stop.
        TrackRecorder recorder = new TrackRecorder();
        recorder.connect(app, null);
        idle();
        int state = recorder.getLoggingState();
        recorder.disconnect(app);
        return state;
    }

    /** A fix of the device's GPS. */
    private void fix(double lat, double lon, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(time);
        // Elapsed-realtime nanoseconds follow the fix time: T0 gives 1000 ms and T0 + 60000 gives
        // 61000 ms, so the clock rises with each fix and is already one second in at the first.
        location.setElapsedRealtimeNanos((time - T0 + 1000) * 1000000L);
        location.setAccuracy(5);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Lets the service handle the fix and the app's observers update before the caller
        // asserts.
        idle();
    }

    /** Each waypoint of a track from the provider: latitude, longitude, time, segment. */
    private List<double[]> waypoints(long trackId) {
        List<double[]> points = new ArrayList<>();
        ContentResolver resolver = app.getContentResolver();
        // Segments of the track are a sub-path of its URI, and each segment's waypoints are a
        // further sub-path below that.
        Uri segments = Uri.withAppendedPath(Tracks.CONTENT_URI, trackId + "/segments");
        try (Cursor s = resolver.query(segments, new String[]{"_id"}, null, null, null)) {
            while (s.moveToNext()) {
                try (Cursor w = resolver.query(Uri.withAppendedPath(segments, s.getLong(0) + "/waypoints"),
                        new String[]{"latitude", "longitude", "time", "segment"}, null, null, null)) {
                    while (w.moveToNext()) {
                        // Time and segment id are longs stored in a double array, so callers cast
                        // time back to long. Waypoints come segment by segment, in the order the
                        // provider returns them.
                        points.add(new double[]{w.getDouble(0), w.getDouble(1), w.getLong(2), w.getLong(3)});
                    }
                }
            }
        }
        return points;
    }

    private static float distance(double lat1, double lat2) {
        float[] result = new float[1];
        // Both points sit on longitude 30.52, the one every fix uses. The result is the
        // north-south distance in metres between two fixes as Location computes it, and the
        // expected distance strings are built from it.
        Location.distanceBetween(lat1, 30.52, lat2, 30.52, result);
        return result[0];
    }

    /** A track of three fixes a minute apart going north, recorded and stopped. */
    private long record() {
        assertEquals(Activity.RESULT_OK, control(R.id.logcontrol_start));
        fix(50.44, 30.52, T0);
        fix(50.45, 30.52, T0 + 60000);
        fix(50.46, 30.52, T0 + 120000);
        // Read while still recording, before the stop.
        long trackId = service.getTrackId();
        assertEquals(-101, control(R.id.logcontrol_stop));
        return trackId;
    }

    /** The next activity started for a result, past the others the map screen starts. */
    private static ShadowActivity.IntentForResult started(Activity activity, Class<?> type) {
        ShadowActivity.IntentForResult started;
        // Skips the other activities started for a result until it reaches one of the given class.
        // If none is left, started becomes null and the loop throws NullPointerException, which
        // fails the test.
        do {
            started = shadowOf(activity).getNextStartedActivityForResult();
        } while (!type.getName().equals(started.intent.getComponent().getClassName()));
        return started;
    }

    private static <T extends Layer> List<T> layers(Activity map, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Walks the map view's layer list in order and keeps the layers of the given type.
        for (Layer layer : ((MapView) map.findViewById(R.id.mapView)).getLayerManager().getLayers()) {
            if (type.isInstance(layer)) {
                found.add(type.cast(layer));
            }
        }
        return found;
    }

    private static Polyline line(Activity map, int color) {
        for (Polyline line : layers(map, Polyline.class)) {
            // Matches the stroke colour exactly. The first polyline with that colour wins, and
            // null means there is none.
            if (line.getPaintStroke().getColor() == color) {
                return line;
            }
        }
        return null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void gpsTrackerRegistersForFixesAndTakesTheFirst() {
        Location last = new Location(LocationManager.GPS_PROVIDER);
        last.setLatitude(50.44);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, last);
        // setupService creates the tracker, which must already report the last known location set
        // above.
        GPSTracker tracker = Robolectric.setupService(GPSTracker.class);
        assertEquals(50.44, tracker.getLocation().getLatitude(), 0);
        fix(50.45, 30.52, T0); // handed to the tracker, which keeps it as the track's first point
    }

    @Test
    public void trackingButtonRecordsFixesIntoTheProviderAndDrawsTheLiveTrack() throws Exception {
        BaseActivity map = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // Same path as tapping the tracking button: the map starts ControlTracking for a result.
        map.mapFragment.ActivateTracking(null);
        ShadowActivity.IntentForResult started = started(map, ControlTracking.class);
        // Only the low 16 bits hold the request code the caller chose, so any bits a fragment adds
        // above them are masked out.
        assertEquals(1, started.requestCode & 0xffff);

        int result = control(started.intent, R.id.logcontrol_start);
        assertEquals(Activity.RESULT_OK, result);
        // Hands ControlTracking's result back to the map screen, as the system would on return.
        shadowOf(map).receiveResult(started.intent, result, null);
        assertEquals(1, loggingState());
        // The recording's notification opens the map on the track.
        Intent view = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        // Gives the intent the MIME type the tracks provider reports for its URI, as the system
        // does when the notification fires, so resolveActivity can match a filter that names a
        // type.
        view.setDataAndType(view.getData(), app.getContentResolver().getType(view.getData()));
        assertEquals(BaseActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);

        fix(50.44, 30.52, T0);
        fix(50.45, 30.52, T0 + 60000);
        fix(50.46, 30.52, T0 + 120000);

        // Three fixes give three waypoints, in the order they were delivered.
        List<double[]> points = waypoints(service.getTrackId());
        assertEquals(3, points.size());
        assertEquals(50.45, points.get(1)[0], 1e-9);
        assertEquals(30.52, points.get(1)[1], 1e-9);
        assertEquals(T0 + 120000, (long) points.get(2)[2]);
        // The map follows the recording: one violet line through the fixes so far.
        Polyline live = line(map, LIVE);
        assertNotNull(live);
        assertEquals(new LatLong(50.46, 30.52), live.getLatLongs().get(2));
    }

    @Test
    public void aRebuiltMapScreenDrawsTheTrackBeingRecorded() throws Exception {
        ActivityController<BaseActivity> first = Robolectric.buildActivity(BaseActivity.class).setup();
        first.get().mapFragment.ActivateTracking(null);
        ShadowActivity.IntentForResult started = started(first.get(), ControlTracking.class);
        // Starts recording through the first map screen, in the same way as the test above.
        shadowOf(first.get()).receiveResult(started.intent, control(started.intent, R.id.logcontrol_start), null);
        fix(50.44, 30.52, T0);
        fix(50.45, 30.52, T0 + 60000);
        // The first screen goes to the background while recording continues, so the second
        // BaseActivity must rebuild the live line from the stored fixes.
        first.pause().stop();

        BaseActivity map = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // The two fixes recorded before this screen was created.
        assertEquals(2, line(map, LIVE).getLatLongs().size());
        fix(50.46, 30.52, T0 + 120000);
        assertEquals(new LatLong(50.46, 30.52), line(map, LIVE).getLatLongs().get(2));
    }

    @Test
    public void pauseDropsFixesAndResumeStartsANewSegment() {
        assertEquals(Activity.RESULT_OK, control(R.id.logcontrol_start));
        fix(50.44, 30.52, T0);
        fix(50.45, 30.52, T0 + 60000);
        assertEquals(-100, control(R.id.logcontrol_pause));
        // 2 is the paused state.
        assertEquals(2, loggingState());
        // Sent while paused, so it must not be stored.
        fix(50.47, 30.52, T0 + 120000);
        assertEquals(Activity.RESULT_OK, control(R.id.logcontrol_resume));
        // Resuming opens a new segment, so the track does not join 50.45 to 50.46 through the
        // paused time.
        fix(50.46, 30.52, T0 + 300000);
        fix(50.47, 30.52, T0 + 360000);
        long trackId = service.getTrackId();
        assertEquals(-101, control(R.id.logcontrol_stop));
        // 3 is the stopped state, and the fix sent after it must not be stored.
        assertEquals(3, loggingState());
        fix(50.48, 30.52, T0 + 420000);

        List<double[]> points = waypoints(trackId);
        // Two waypoints from before the pause and two from after the resume. The fixes at T0 +
        // 120000 and T0 + 420000 are dropped.
        assertEquals(4, points.size());
        assertEquals(points.get(0)[3], points.get(1)[3], 0);
        assertTrue(points.get(2)[3] > points.get(1)[3]);
        assertEquals(50.46, points.get(2)[0], 1e-9);

        // The pause counts neither in the time nor in the distance.
        Activity stats = Robolectric.buildActivity(Statistics.class,
                new Intent(app, Statistics.class).setData(Uri.withAppendedPath(Tracks.CONTENT_URI, "" + trackId))).setup().get();
        idle();
        // One minute in each segment, T0 to T0 + 60000 and T0 + 300000 to T0 + 360000, gives 2 min
        // rather than the 6 min from first fix to last.
        assertEquals("02:00", text(stats, R.id.stat_elapsedtime));
        assertEquals(app.getString(R.string.tracks_distance_format, (distance(50.44, 50.45) + distance(50.46, 50.47)) / 1000),
                text(stats, R.id.stat_distance));
        assertEquals(Long.toString(T0 + 360000), text(stats, R.id.stat_endtime));
    }

    @Test
    public void trackPickedFromTheListIsDrawnOnTheMap() {
        long trackId = record();
        BaseActivity map = Robolectric.buildActivity(BaseActivity.class).setup().get();
        ListView drawer = (ListView) map.findViewById(R.id.list_slidermenu);
        // Drawer entry at position 6, which the next lines expect to open TrackList for a result.
        drawer.performItemClick(null, 6, 6);
        ShadowActivity.IntentForResult started = started(map, TrackList.class);
        // TrackList is started with request code 2, masked as above.
        assertEquals(2, started.requestCode & 0xffff);

        ActivityController<TrackList> list = Robolectric.buildActivity(TrackList.class, started.intent).setup();
        ListView tracks = (ListView) list.get().findViewById(R.id.track_list);
        assertEquals(1, tracks.getAdapter().getCount());
        // Picking the only track finishes the list with its URI, whose last path segment is the
        // track id.
        tracks.performItemClick(null, 0, tracks.getAdapter().getItemId(0));
        Intent data = shadowOf(list.get()).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(list.get()).getResultCode());
        assertEquals(Long.toString(trackId), data.getData().getLastPathSegment());

        shadowOf(map).receiveResult(started.intent, Activity.RESULT_OK, data);
        // A picked track is drawn in black, unlike the live one.
        Polyline stored = line(map, Color.BLACK);
        assertNotNull(stored);
        assertEquals(3, stored.getLatLongs().size());
        List<Marker> markers = layers(map, Marker.class);
        List<LatLong> ends = new ArrayList<>();
        for (Marker marker : markers) {
            ends.add(marker.getLatLong());
        }
        assertTrue(ends.contains(new LatLong(50.44, 30.52)));
        assertTrue(ends.contains(new LatLong(50.46, 30.52)));
        // The map is centred on the track's first point.
        assertEquals(new LatLong(50.44, 30.52), ((MapView) map.findViewById(R.id.mapView)).getModel().mapViewPosition.getCenter());
    }

    @Test
    public void statisticsShowTheTrackFromTheListAndFollowNewFixes() {
        assertEquals(Activity.RESULT_OK, control(R.id.logcontrol_start));
        fix(50.44, 30.52, T0);
        fix(50.45, 30.52, T0 + 60000);
        long trackId = service.getTrackId();

        // The _id extra preselects that track, so its row is checked at position 0.
        TrackList list = Robolectric.buildActivity(TrackList.class,
                new Intent(app, TrackList.class).putExtra("_id", trackId)).setup().get();
        ListView tracks = (ListView) list.findViewById(R.id.track_list);
        assertEquals(0, tracks.getCheckedItemPosition());
        // A long click opens Statistics for the track instead of returning it.
        tracks.getOnItemLongClickListener().onItemLongClick(tracks, null, 0, trackId);
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(Statistics.class.getName(), open.getComponent().getClassName());

        Activity stats = Robolectric.buildActivity(Statistics.class, open).setup().get();
        idle();
        // Column 1 of the track's list row is the title that Statistics shows.
        assertEquals(((Cursor) tracks.getAdapter().getItem(0)).getString(1), stats.getTitle().toString());
        assertEquals("01:00", text(stats, R.id.stat_elapsedtime));
        assertEquals(app.getString(R.string.tracks_distance_format, distance(50.44, 50.45) / 1000), text(stats, R.id.stat_distance));
        // Metres divided by 1000 give kilometres, covered in one minute, so multiplying by 60
        // gives the expected speed per hour.
        assertEquals(app.getString(R.string.tracks_speed_format, distance(50.44, 50.45) / 1000 * 60), text(stats, R.id.stat_averagespeed));
        assertEquals(Long.toString(T0), text(stats, R.id.stat_starttime));
        assertEquals(Long.toString(T0 + 60000), text(stats, R.id.stat_endtime));

        // A new fix of the track being recorded reloads the figures.
        fix(50.46, 30.52, T0 + 120000);
        // Only the fix and its idle() happen between the two reads, so the screen must have
        // reloaded by itself: 2 min, two distances and the new end time.
        assertEquals("02:00", text(stats, R.id.stat_elapsedtime));
        assertEquals(app.getString(R.string.tracks_distance_format, (distance(50.44, 50.45) + distance(50.45, 50.46)) / 1000),
                text(stats, R.id.stat_distance));
        assertEquals(Long.toString(T0 + 120000), text(stats, R.id.stat_endtime));
    }
}
