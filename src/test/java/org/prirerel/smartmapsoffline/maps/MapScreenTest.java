/*
 * Exercises the map screen under Robolectric, with the sample map installed by SampleMap.install
 * and location permission and GPS turned on for each test. Mapsforge moves and draws on its own
 * threads in real time, so helpers bridge the gap. settle waits for a running animation, frames
 * draws the decor view into a bitmap until the frame buffer shows the model's position, and touch
 * sends down and up events at the pixel of a LatLong. State crosses starts through SettingsStore
 * and shared preferences, and restart closes and reopens the screen to check what is restored.
 * Some tests clear SettingsStore's static instance to force a reread from storage.
 */
package org.prirerel.smartmapsoffline.maps;

import org.prirerel.smartmapsoffline.SampleMap;
import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.graphics.Filter;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Tag;
import org.mapsforge.core.model.Tile;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.rendertheme.AssetsRenderTheme;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.datastore.MapDataStore;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Grid;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderThemeMenuCallback;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleMenu;
import org.mapsforge.map.rendertheme.rule.RenderThemeFuture;
import org.prirerel.actions.TrackList;
import org.prirerel.smartmapsoffline.FavoriteItem;
import org.prirerel.smartmapsoffline.OfflineSearch;
import org.prirerel.smartmapsoffline.QuickPrefsActivity;
import org.prirerel.smartmapsoffline.R;
import org.prirerel.smartmapsoffline.database.SettingsStore;
import org.prirerel.smartmapsoffline.developer.DevPrefs;
import org.prirerel.smartmapsoffline.download.DownloadActivity;
import org.prirerel.smartmapsoffline.location.LocationOverlay;
import org.prirerel.smartmapsoffline.location.OrientationSensor;
import org.prirerel.views.CompassView;
import org.prirerel.views.DirectionView;
import org.prirerel.views.SmartProgressBar;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The map screen (BaseActivity with ImprovedMapFragment) over the bundled sample map installed in
 * the maps folder, used as a user would: taps, long presses, the drawer and fixes of the device.
 */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {
    private Application app;
    /**
     * The store SampleMap.install returns, used to add favorites before the screen starts.
     */
    private SettingsStore store;
    /**
     * Stays null until start, so tearDown closes only screens that were started.
     */
    private ActivityController<BaseActivity> controller;
    private BaseActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        store = SampleMap.install(app);
        // Each test runs with location granted unless it denies it itself, as the refusal test
        // does.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(locationManager()).setLocationEnabled(true);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDown() {
        // The sensor-only test never starts a screen and leaves controller null.
        if (controller != null) close();
    }

    /**
     * The screen left for another. It is not destroyed: under Robolectric the map view's drawing
     * thread can be left waiting for a frame, and releasing the view would wait for that thread.
     */
    private void close() {
        controller.pause().stop();
    }

    /**
     * Robolectric draws no frames by itself; the map view takes taps only on a drawn frame, and
     * the drawer slides open while drawn.
     */
    private void frames() {
        settle();
        View root = activity.getWindow().getDecorView();
        // A single ARGB_8888 bitmap the size of the decor view, drawn into again on each pass.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // The target position is read once, before drawing begins.
        MapPosition shown = mapView().getModel().mapViewPosition.getMapPosition();
        // At least 8 and at most 200 passes. Each pass sleeps 30 ms of real time and runs 50 ms of
        // looper time, and the loop ends early once the frame buffer's position equals the target
        // after the eighth pass.
        for (int i = 0; i < 200 && (i < 8 || !shown.equals(mapView().getModel().frameBufferModel.getMapPosition())); i++) {
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                // Turns an interrupt into a test failure, because the helpers declare no checked
                // exceptions.
                throw new AssertionError(e);
            }
            idle(50);
            root.draw(canvas);
        }
    }

    private LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
    }

    private BaseActivity start() {
        // setup runs create, start and resume on a new controller; restart relies on this to
        // reopen the screen.
        controller = Robolectric.buildActivity(BaseActivity.class).setup();
        activity = controller.get();
        // 1000 ms of looper time runs posted start-up work before the method waits for the map's
        // animation.
        idle(1000);
        settle();
        return activity;
    }

    /** The map's moves run on a thread of their own, in real time. */
    private void settle() {
        // At most 100 polls of 20 ms, about 2 seconds of real time. It returns at once when no
        // animation runs, and it returns without failing if one is still running at the end.
        for (int i = 0; i < 100 && mapView().getModel().mapViewPosition.animationInProgress(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void idle(long millis) {
        // Advances the paused main looper's clock by the given time and runs everything that falls
        // due in it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private MapView mapView() {
        return activity.findViewById(R.id.mapView);
    }

    private List<Layer> layers() {
        // Copies the layers into a new list, so callers can filter and hold them while the map
        // changes its own.
        List<Layer> all = new ArrayList<>();
        for (Layer layer : mapView().getLayerManager().getLayers()) all.add(layer);
        return all;
    }

    private <T extends Layer> List<T> layers(Class<T> type) {
        List<T> found = new ArrayList<>();
        // isInstance also matches subclasses, so a request for Marker also counts layers whose
        // type extends Marker.
        for (Layer layer : layers()) if (type.isInstance(layer)) found.add(type.cast(layer));
        return found;
    }

    /** A finger put down on the map, the given pixels above a point, and lifted after holdMillis. */
    private void touch(LatLong point, int above, long holdMillis) {
        frames();
        // toPixels gives the point's view pixels at the current position. Tests move y up by half
        // a marker bitmap's height to hit the bitmap itself.
        Point p = mapView().getMapViewProjection().toPixels(point);
        float x = (float) p.x, y = (float) p.y - above;
        // Down and up share one downTime. The hold is looper time, so tests pass 800 ms for a long
        // press and 0 for a tap.
        long down = SystemClock.uptimeMillis();
        mapView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(holdMillis);
        mapView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // 500 ms after the lift lets the tap's delayed handling run before the caller checks.
        idle(500);
    }

    /** The screen closed and opened again, as after a visit to another screen of the app. */
    private void restart() {
        close();
        start();
    }

    private void at(double lat, double lon, int zoom) {
        // Waiting first stops a running animation from overwriting the jump; false sets the
        // position without animating.
        settle();
        mapView().getModel().mapViewPosition.setMapPosition(new MapPosition(new LatLong(lat, lon), (byte) zoom), false);
        idle(100);
    }

    private int zoom() {
        return mapView().getModel().mapViewPosition.getZoomLevel();
    }

    private List<FavoriteItem> favorites() {
        List<FavoriteItem> stored = SettingsStore.getInstance(app).getFavorites("kyiv");
        // A null answer from getFavorites becomes an empty list, so size checks read 0.
        return stored == null ? new ArrayList<FavoriteItem>() : stored;
    }

    private static FavoriteItem favorite(String title, double lat, double lon, int colour) {
        FavoriteItem item = new FavoriteItem();
        item.setTitle(title);
        item.setLatitude(lat);
        item.setLongitude(lon);
        item.setColor(colour);
        item.setCreated("2024-05-01 10:00:00");
        return item;
    }

    private LatLong center() {
        return mapView().getModel().mapViewPosition.getCenter();
    }

    /**
     * 1e-5 degrees of latitude is about a metre.
     */
    private static void near(LatLong expected, LatLong actual) {
        assertEquals(expected.latitude, actual.latitude, 1e-5);
        assertEquals(expected.longitude, actual.longitude, 1e-5);
    }

    private static AlertDialog alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        return dialog;
    }

    /**
     * Each button press is followed by 100 ms of looper time for the dialog's posted work.
     */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle(100);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Rows as the tests use them: 0 downloads, 1 favorites, 2 coordinates, 3 GPS info, 4 settings,
     * 5 about, 6 tracks, 7 purchase.
     */
    private void drawerRow(int position) {
        ListView drawer = activity.findViewById(R.id.list_slidermenu);
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        idle(200);
    }

    /**
     * Starts at the wall clock and grows by 1000 ms with each fix, so every fix is newer than the
     * one before.
     */
    private long fixTime = System.currentTimeMillis();

    private void fix(double lat, double lon, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        location.setTime(fixTime += 1000);
        // Stamped with the current elapsed time, so the fix counts as fresh.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        idle(600); // the providers are asked for a fix each 500 ms
        // Sent after the wait so that the request is in place when the fix arrives.
        shadowOf(locationManager()).simulateLocation(location);
        idle(100);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void opensWithTheInstalledMapDrawn() throws Exception {
        start();
        // Exactly one TileRendererLayer, the map that was installed.
        assertEquals(1, layers(TileRendererLayer.class).size());
        // no fix and no saved view: the map's top city at zoom 11
        assertEquals(11, zoom());
        assertEquals(50.4501, center().latitude, 1e-4);
        // Moves to Khreshchatyk at zoom 16. Then up to 30 rounds of 200 ms real time and 200 ms
        // looper time count the pixels within 8 per channel of the road colour, stopping once 50
        // are found.
        mapView().getModel().mapViewPosition.setMapPosition(new MapPosition(new LatLong(50.4465, 30.5225), (byte) 16));
        View root = activity.getWindow().getDecorView();
        int road = 0;
        for (int i = 0; i < 30 && road < 50; i++) {
            Thread.sleep(200);
            idle(200);
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            road = 0;
            for (int pixel : pixels) // the theme's primary road fill, #F0A060
                if (Math.abs(Color.red(pixel) - 0xF0) < 8 && Math.abs(Color.green(pixel) - 0xA0) < 8 && Math.abs(Color.blue(pixel) - 0x60) < 8) road++;
        }
        assertTrue("Khreshchatyk drawn", road > 50);
    }

    @Test
    public void zoomButtonsAndTheLastViewAtTheNextStart() throws Exception {
        start();
        View zoomIn = activity.findViewById(R.id.zoomin), zoomOut = activity.findViewById(R.id.zoomout);
        // From the opening zoom of 11, one step gives 12.
        zoomIn.performClick();
        settle();
        idle(500);
        assertEquals(12, zoom());
        // At zoom 18 one more step reaches 19, where zoom-in must be disabled.
        mapView().getModel().mapViewPosition.setMapPosition(new MapPosition(new LatLong(50.445, 30.52), (byte) 18));
        zoomIn.performClick();
        settle();
        idle(500);
        assertEquals(19, zoom());
        assertFalse(zoomIn.isEnabled());
        // At zoom 4 zoom-out must be disabled and zoom-in enabled again.
        mapView().getModel().mapViewPosition.setZoomLevel((byte) 4);
        settle();
        idle(500);
        assertFalse(zoomOut.isEnabled());
        assertTrue(zoomIn.isEnabled());
        mapView().getModel().mapViewPosition.setMapPosition(new MapPosition(new LatLong(50.445, 30.52), (byte) 15));
        // The position set just before closing must come back on the next start, to within 1e-6
        // degrees.
        restart();
        assertEquals(15, zoom());
        assertEquals(50.445, center().latitude, 1e-6);
        assertEquals(30.52, center().longitude, 1e-6);
    }

    @Test
    public void settingsTakeEffect() throws Exception {
        // A single favorite, so a marker shows before the favorites are turned off.
        store.addFavorite(favorite("Kyiv Coffee", 50.4490, 30.5230, 1), "kyiv");
        start();
        assertEquals(1, layers(Marker.class).size());
        drawerRow(4);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(QuickPrefsActivity.class.getName(), intent.getComponent().getClassName());
        // Builds the settings screen from the very intent the drawer row started.
        QuickPrefsActivity prefs = Robolectric.buildActivity(QuickPrefsActivity.class, intent).setup().get();
        // Calling onClick by reflection toggles each checkbox as a tap would. Every key flips
        // once: grid and night mode on, zoom buttons, keeping the screen on, favorites and food
        // off.
        for (String key : new String[]{"is_world_map", "is_grid", "is_NightMode", "is_showzoombuttons", "is_keepscreenon", "is_showfavorites", "is_food"})
            ReflectionHelpers.callInstanceMethod(prefs.findPreference(key), "onClick");
        ((ListPreference) prefs.findPreference("settextmapsize_vector")).setValue("1.5");
        // The settings are applied when the screen starts, so it is reopened.
        restart();
        assertEquals(1, layers(Grid.class).size());
        assertEquals(Filter.INVERT, mapView().getModel().displayModel.getFilter());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.zoomin).getVisibility());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(1.5f, layers(TileRendererLayer.class).get(0).getTextScale(), 0);
        // the world map's capitals around the city map
        MapDataStore data = layers(TileRendererLayer.class).get(0).getMapDataStore();
        // The zoom 8 tile holding Paris at 48.86, 2.35, with a tile size of 256. Its first POI is
        // Paris, while the data box still covers Kyiv, so the world map is read along with the
        // city map.
        Tile paris = new Tile(MercatorProjection.longitudeToTileX(2.35, (byte) 8), MercatorProjection.latitudeToTileY(48.86, (byte) 8), (byte) 8, 256);
        assertTrue(data.readPoiData(paris).pointOfInterests.get(0).tags.contains(new Tag("name", "Paris")));
        assertTrue(data.boundingBox().contains(new LatLong(50.45, 30.52)));
        assertEquals(0, layers(Marker.class).size());
        // the theme's POI categories as the map picks them: food is off, the other fifteen on
        final Set<String>[] categories = new Set[1];
        // A theme load whose menu callback is the fragment's getCategories. Running
        // RenderThemeFuture on this thread calls back and saves the answer in the array.
        XmlRenderTheme theme = new AssetsRenderTheme(activity, "", "renderthemes/osmarender.xml", new XmlRenderThemeMenuCallback() {
            @Override
            public Set<String> getCategories(XmlRenderThemeStyleMenu menu) {
                return categories[0] = activity.mapFragment.getCategories(menu);
            }
        });
        new RenderThemeFuture(AndroidGraphicFactory.INSTANCE, theme, mapView().getModel().displayModel).run();
        assertFalse(categories[0].contains("food"));
        assertTrue(categories[0].containsAll(Arrays.asList("sports", "public_transport", "shopping", "parking", "hotel",
                "tourism", "fuel", "atm", "bank", "entertainment", "hospital", "pharmacy", "police", "toilets", "post")));
    }

    @Test
    public void drawerRows() throws Exception {
        start();
        DrawerLayout drawer = activity.findViewById(R.id.mainDrawer);
        // zoomSlider opens the drawer, and two frames runs let the slide complete.
        activity.findViewById(R.id.zoomSlider).performClick();
        frames();
        frames();
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        assertEquals(8, ((ListView) activity.findViewById(R.id.list_slidermenu)).getCount());
        drawerRow(0);
        frames();
        frames();
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
        // Row 0 starts downloads with key 1, for a result.
        ShadowActivity.IntentForResult downloads = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DownloadActivity.class.getName(), downloads.intent.getComponent().getClassName());
        assertEquals(1, downloads.intent.getIntExtra("key", 0));
        drawerRow(1);
        // With no favorites, row 1 shows a message instead of a list.
        assertEquals(app.getString(R.string.mp_nofavorites), shadowOf(alert()).getMessage().toString());
        drawerRow(3);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.satsUsedText));
        drawerRow(6);
        ShadowActivity.IntentForResult tracks = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TrackList.class.getName(), tracks.intent.getComponent().getClassName());
        // Masking with 0xffff drops the upper bits that a fragment's startActivityForResult adds
        // to the request code.
        assertEquals(2, tracks.requestCode & 0xffff);
        // _id -1 asks the track list for no particular track.
        assertEquals(-1L, tracks.intent.getLongExtra("_id", 0));
        drawerRow(7);
        // billing's stand-in answers unpaid, so the ads stay
        assertFalse(SettingsStore.getInstance(app).adsDisabled);
    }

    @Test
    public void favoritesAddDialogAndMarker() throws Exception {
        // An earlier favorite, so the new one is stored at index 1.
        store.addFavorite(favorite("Old place", 50.4430, 30.5200, 7), "kyiv");
        start();
        at(50.4480, 30.5215, 17);
        LatLong cafe = new LatLong(50.4490, 30.5230);
        // An 800 ms hold on the cafe opens the add dialog.
        touch(cafe, 0, 800);
        AlertDialog add = alert();
        LinearLayout form = (LinearLayout) shadowOf(add).getView();
        // The name is prefilled from the POI under the finger, as its name followed by its type in
        // brackets.
        assertEquals("Kyiv Coffee (Cafe)", ((EditText) form.getChildAt(1)).getText().toString());
        ((EditText) form.getChildAt(1)).setText("Kyiv Coffee");
        ((LinearLayout) form.getChildAt(0)).getChildAt(1).performClick();
        ViewGroup colours = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) colours.getChildAt(0)).getChildAt(2).performClick(); // green
        press(add, AlertDialog.BUTTON_POSITIVE);
        FavoriteItem added = favorites().get(1);
        assertEquals("Kyiv Coffee", added.getTitle());
        // The green choice is stored as colour 3.
        assertEquals(3, added.getColor());
        assertEquals(2, layers(Marker.class).size());

        // the favorites dialog: filter, jump to one, delete one after confirming
        drawerRow(1);
        ViewGroup content = (ViewGroup) shadowOf(alert()).getView();
        ListView list = (ListView) content.getChildAt(1);
        ((EditText) content.getChildAt(0)).setText("cof");
        assertEquals(1, list.getAdapter().getCount());
        // Tapping the one filtered result jumps to it at zoom 19.
        list.performItemClick(null, 0, 0);
        assertEquals(19, zoom());
        near(cafe, center());
        drawerRow(1);
        list = (ListView) ((ViewGroup) shadowOf(alert()).getView()).getChildAt(1);
        // In the unfiltered list, a long click on row 0 and a confirm delete the older favorite,
        // leaving the cafe.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        press(alert(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, favorites().size());
        assertEquals(1, layers(Marker.class).size());

        // its marker: share, rename, delete
        int half = layers(Marker.class).get(0).getBitmap().getHeight() / 2;
        touch(cafe, half, 0);
        AlertDialog details = alert();
        assertTrue(shadowOf(details).getMessage().toString().startsWith("Kyiv Coffee"));
        // NEUTRAL shares. The started intent is a chooser that wraps the send intent in
        // EXTRA_INTENT.
        press(details, AlertDialog.BUTTON_NEUTRAL);
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String text = shared.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.matches("Place Kyiv Coffee\\. Coordinates: 50\\.449\\d*,30\\.52\\d*\\. Sent by SmartMaps Offline"));
        touch(cafe, half, 0);
        details = alert();
        // The rename field is child 1 of the details view.
        EditText name = (EditText) ((ViewGroup) shadowOf(details).getView()).getChildAt(1);
        name.setText("Coffee");
        press(details, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Coffee", favorites().get(0).getTitle());
        // A rename keeps the colour chosen earlier.
        assertEquals(3, favorites().get(0).getColor());
        touch(cafe, half, 0);
        // NEGATIVE on the marker's details deletes the favorite and its marker.
        press(alert(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(0, favorites().size());
        assertEquals(0, layers(Marker.class).size());
    }

    @Test
    public void favoritesKmlExportAndImport() throws Exception {
        store.addFavorite(favorite("Kyiv Coffee", 50.449, 30.523, 1), "kyiv");
        store.addFavorite(favorite("Silpo", 50.444, 30.518, 2), "kyiv");
        start();
        drawerRow(1);
        // NEGATIVE in the favorites dialog exports. The next alert's message ends with the file's
        // path after ": ".
        press(alert(), AlertDialog.BUTTON_NEGATIVE);
        String message = shadowOf(alert()).getMessage().toString();
        File kml = new File(message.substring(message.indexOf(": ") + 2));
        String written = new String(Files.readAllBytes(kml.toPath()), "UTF-8");
        assertTrue(written.contains("<name>Silpo</name>"));
        // Both favorites are removed, so that the import has to bring back two.
        for (FavoriteItem item : favorites()) store.removeFavorite(item, "kyiv");
        restart();
        drawerRow(1);
        press(alert(), AlertDialog.BUTTON_NEGATIVE); // no favorites: import only
        AlertDialog chooser = alert();
        ViewGroup browser = (ViewGroup) shadowOf(chooser).getView();
        File folder = Environment.getExternalStorageDirectory();
        // Climbs from external storage until the KML lies below the current folder; the browser's
        // child 0 goes up one level.
        while (!kml.getPath().startsWith(folder.getPath() + File.separator)) {
            browser.getChildAt(0).performClick(); // up a folder
            folder = folder.getParentFile();
        }
        ListView files = (ListView) browser.getChildAt(1);
        // Then opens each segment of the rest of the path in turn, finding it by name in the file
        // list's adapter.
        for (String part : kml.getPath().substring(folder.getPath().length() + 1).split(File.separator)) {
            int i = 0;
            while (!((File) files.getAdapter().getItem(i)).getName().equals(part)) i++;
            files.performItemClick(null, i, i);
        }
        press(chooser, AlertDialog.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.load_kmz_successful), ShadowToast.getTextOfLatestToast());
        assertEquals(2, favorites().size());
        assertEquals(2, layers(Marker.class).size());
    }

    @Test
    public void coordinateSearch() throws Exception {
        start();
        drawerRow(2);
        AlertDialog dialog = alert();
        ((TextView) dialog.findViewById(R.id.et_Latitude)).setText("50.4441");
        ((TextView) dialog.findViewById(R.id.et_Longitude)).setText("30.5238");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        // A valid search jumps to zoom 19 and puts a marker at exactly the coordinates typed.
        assertEquals(19, zoom());
        Marker marker = layers(Marker.class).get(0);
        assertEquals(new LatLong(50.4441, 30.5238), marker.getLatLong());
        drawerRow(2);
        dialog = alert();
        ((TextView) dialog.findViewById(R.id.et_Latitude)).setText("fifty");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Incorrect coordinates!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, layers(Marker.class).size());
        // a tap on the label takes it away
        touch(marker.getLatLong(), marker.getBitmap().getHeight() / 2, 0);
        assertEquals(0, layers(Marker.class).size());
    }

    @Test
    public void myLocationFollowGpsInfoAndShare() throws Exception {
        // Turns on following the position before the screen starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("is_center_position", true).commit();
        start();
        View info = activity.findViewById(R.id.imageButtonInfo);
        // The info button stays hidden until the first fix.
        assertEquals(View.INVISIBLE, info.getVisibility());
        activity.findViewById(R.id.imageMyPlace).performClick();
        assertEquals(app.getString(R.string.Position_not_yet_known), ShadowToast.getTextOfLatestToast());
        // The first fix, 8 m accurate, must reach the location overlay and show the info button.
        fix(50.4470, 30.5210, 8);
        LocationOverlay overlay = layers(LocationOverlay.class).get(0);
        assertEquals(50.4470, overlay.getLatitude(), 1e-9);
        assertEquals(View.VISIBLE, info.getVisibility());
        activity.findViewById(R.id.imageMyPlace).performClick();
        Thread.sleep(400); // its zoom
        // My place centres on the fix at zoom 18.
        assertEquals(18, zoom());
        assertEquals(50.4470, center().latitude, 1e-9);
        assertEquals(30.5210, center().longitude, 1e-9);
        // follow me: the map moves with each fix
        fix(50.4480, 30.5230, 8);
        // 600 ms of real time for the follow move to finish.
        Thread.sleep(600);
        idle(100);
        assertEquals(50.4480, center().latitude, 1e-5);
        assertEquals(30.5230, center().longitude, 1e-5);
        drawerRow(3);
        Dialog gps = ShadowDialog.getLatestDialog();
        fix(50.4490, 30.5240, 8);
        // The GPS dialog shows the newest fix with six decimals.
        assertEquals("50.449000", text(gps, R.id.latitudeText));
        assertEquals("30.524000", text(gps, R.id.longitudeText));
        gps.findViewById(R.id.btnExit).performClick();
        info.performClick();
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text carries an OpenStreetMap link with the fix and zoom 18.
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("http://www.openstreetmap.org/?mlat=50.449&mlon=30.524#map=18/50.449/30.524"));
    }

    @Test
    public void locationUpdatesAndWakeLockEndWhenTheScreenStops() throws Exception {
        // Sets the developer flag before start, with which a wake lock is taken while the screen
        // shows.
        DevPrefs.getPrefs(app).edit().putBoolean(DevPrefs.ANDROID_LOCATION, true).commit();
        start();
        LocationOverlay overlay = layers(LocationOverlay.class).get(0);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        close();
        assertFalse(lock.isHeld());
        // The fix arrives after close, so the overlay must still read latitude 0.
        fix(50.4470, 30.5210, 8);
        assertEquals(0, overlay.getLatitude(), 0);
        // Coming back through restart, start and resume must take a wake lock again.
        controller.restart().start().resume();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void locationRefusedLeadsToTheAppSettings() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        start();
        // Without permission the screen adds no location overlay.
        assertEquals(0, layers(LocationOverlay.class).size());
        activity.findViewById(R.id.imageMyPlace).performClick();
        // The first dialog's positive button asks for the permissions.
        press(alert(), AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // Both permissions are refused. The next dialog leads to the app's settings, started for a
        // result with request code 123.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        press(alert(), AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals(123, settings.requestCode & 0xffff);
        int starts = 0; // opened once
        // Drains the remaining started activities to count the settings starts.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; )
            if (Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(started.getAction())) starts++;
        assertEquals(1, starts);
    }

    @Test
    public void measure() throws Exception {
        start();
        at(50.4465, 30.5225, 17);
        activity.findViewById(R.id.imageMeasure).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageButtonMeasureClear).getVisibility());
        // a to b goes 0.001 degrees north and b to c 0.002 degrees east, making three points and
        // two legs.
        LatLong a = new LatLong(50.4460, 30.5215), b = new LatLong(50.4470, 30.5215), c = new LatLong(50.4470, 30.5235);
        for (LatLong point : new LatLong[]{a, b, c}) touch(point, 0, 0);
        ImprovedMapFragment map = activity.mapFragment;
        assertEquals(3, map.measureLine.getLatLongs().size());
        // The measured length must equal the two legs' sum to within 1 m.
        assertEquals(OfflineSearch.distanceMeters(a.latitude, a.longitude, b.latitude, b.longitude)
                + OfflineSearch.distanceMeters(b.latitude, b.longitude, c.latitude, c.longitude), map.measureDistance, 1);
        assertTrue(layers().contains(map.measureEndMarker));
        // Clearing removes the line and its markers and shows the measure button again.
        activity.findViewById(R.id.imageButtonMeasureClear).performClick();
        assertEquals(0, layers(Polyline.class).size());
        assertEquals(0, layers(Marker.class).size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageMeasure).getVisibility());
    }

    @Test
    public void directionTargetByLongPressRestoredAndSwitchedOff() throws Exception {
        QuickPrefsActivity prefs = Robolectric.buildActivity(QuickPrefsActivity.class).setup().get();
        // Toggles direction mode in the settings before the map starts.
        ReflectionHelpers.callInstanceMethod(prefs.findPreference("directionMode"), "onClick");
        start();
        at(50.4480, 30.5300, 17);
        LatLong pharmacy = new LatLong(50.4480, 30.5300);
        touch(pharmacy, 0, 800);
        alert().getListView().performItemClick(null, 1, 1); // set direction
        press(alert(), AlertDialog.BUTTON_POSITIVE);
        near(pharmacy, layers(Marker.class).get(0).getLatLong());
        DirectionView direction = activity.findViewById(R.id.directionView);
        assertEquals(View.VISIBLE, direction.getVisibility());
        assertTrue(direction.getDirectionStatus());
        // The fix is 0.001 degrees south of the target on the same longitude.
        fix(50.4470, 30.5300, 8);
        assertEquals(0, layers(LocationOverlay.class).get(0).getBearing(), 1); // due north of the fix
        restart();
        // The next start asks about the direction mode again.
        assertEquals(app.getString(R.string.direction_distance_mode), shadowOf(alert()).getMessage().toString());
        press(alert(), AlertDialog.BUTTON_POSITIVE);
        direction = activity.findViewById(R.id.directionView);
        assertEquals(View.VISIBLE, direction.getVisibility());
        // Tapping the direction view and confirming switches it off.
        direction.performClick();
        press(alert(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(View.GONE, direction.getVisibility());
        assertEquals(1, layers(Marker.class).size()); // the pin went, the saved-position label stays
        // A fresh store reads from storage: the direction is inactive, but its target latitude is
        // kept.
        ReflectionHelpers.setStaticField(SettingsStore.class, "instance", null);
        assertFalse(SettingsStore.getInstance(app).directionActive);
        assertEquals(50.4480, SettingsStore.getInstance(app).directionLatitude, 1e-5);
    }

    @Test
    public void compassTurnsWithTheDeviceAndDimsOnTap() throws Exception {
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Application.SENSOR_SERVICE));
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        sensors.addSensor(gravity);
        sensors.addSensor(magnetic);
        start();
        // lying flat with magnetic north to its right: the compass turns a quarter
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, new float[]{0, 0, 9.81f}).setTimestamp(1).build(), gravity);
        // Magnetic field 30, 0, -40 with gravity straight down on z.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, new float[]{30, 0, -40}).setTimestamp(1).build(), magnetic);
        CompassView compass = activity.findViewById(R.id.compassView);
        Thread.sleep(400);
        // The compass must sit at -90 degrees, within 1.
        assertEquals(-90, (float) ReflectionHelpers.getField(compass, "viewRotation"), 1);
        compass.performClick();
        // A tap dims the window's screen brightness to 0.
        assertEquals(0f, activity.getWindow().getAttributes().screenBrightness, 0);
    }

    @Test
    public void orientationWithTheScreenTurnedUpsideDown() {
        // The sensor class is used without a screen and fed the same readings as the compass test.
        OrientationSensor sensor = new OrientationSensor();
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        sensor.onSensorChanged(SensorEventBuilder.newBuilder(gravity, new float[]{0, 0, 9.81f}).setTimestamp(1).build());
        sensor.onSensorChanged(SensorEventBuilder.newBuilder(magnetic, new float[]{30, 0, -40}).setTimestamp(1).build());
        sensor.setDisplayRotation(Surface.ROTATION_180);
        assertEquals(90, sensor.getOrientationDegrees()[0], 1); // the upright -90, turned half
        assertEquals(0, sensor.getOrientationDegrees()[2], 1); // still lying flat, face up
    }

    @Test
    public void about() throws Exception {
        start();
        drawerRow(5);
        Dialog about = ShadowDialog.getLatestDialog();
        // The version shown must read "1.0".
        assertEquals("1.0", text(about, R.id.appVersion_Text2));
        about.findViewById(R.id.btnRate).performClick();
        assertEquals("market://details?id=org.prirerel.smartmapsoffline", shadowOf(activity).getNextStartedActivity().getDataString());
        about.findViewById(R.id.btnEmail).performClick();
        // The email button starts a chooser wrapping an intent addressed to the support address.
        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@cartoapp.example", email.getData().getSchemeSpecificPart());
        about.findViewById(R.id.btnPrivacyPolicy).performClick();
        assertEquals("Privacy Policy", shadowOf(alert()).getTitle().toString());
        // The privacy policy opens in an alert holding a WebView.
        assertTrue(shadowOf(alert()).getView() instanceof WebView);
        // Every network is marked disconnected, after which the rate button must be disabled.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
        for (NetworkInfo network : connectivity.getAllNetworkInfo())
            shadowOf(connectivity).setNetworkInfo(network.getType(), ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    network.getType(), 0, false, NetworkInfo.State.DISCONNECTED));
        drawerRow(5);
        assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.btnRate).isEnabled());
    }

    @Test
    public void updateWarningOpensDownloads() throws Exception {
        HttpServer server = null;
        // Port 8089 may still be held by DownloadsTest's server. Binds are retried every 500 ms,
        // and the exception propagates once i exceeds 60.
        for (int i = 0; server == null; i++) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8089), 0);
            } catch (java.net.BindException busy) { // another test's server
                if (i > 60) throw busy;
                Thread.sleep(500);
            }
        }
        // Answers maps.json with a single Kyiv entry at v 2; the screen must show its update
        // warning for it.
        server.createContext("/maps.json", ex -> {
            byte[] body = "[{\"pid\":\"Kyiv\",\"filename\":\"Kyiv\",\"v\":2}]".getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            start();
            View warning = activity.findViewById(R.id.imageWarning);
            // Waits up to 50 rounds of 100 ms of real time for the check's answer.
            for (int i = 0; i < 50 && warning.getVisibility() != View.VISIBLE; i++) {
                Thread.sleep(100);
                idle(100);
            }
            assertEquals(View.VISIBLE, warning.getVisibility());
            warning.performClick();
            Intent downloads = shadowOf(activity).getNextStartedActivity();
            assertEquals(DownloadActivity.class.getName(), downloads.getComponent().getClassName());
            // The warning opens downloads with key 2, the list of updates.
            assertEquals(2, downloads.getIntExtra("key", 0));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void ratingPromptFromTheFourthRun() {
        start();
        restart();
        // Three runs give no prompt.
        restart();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        ReflectionHelpers.setStaticField(SettingsStore.class, "instance", null); // the runs are counted in the store
        restart();
        // The fourth run shows the prompt.
        AlertDialog like = alert();
        assertEquals(app.getString(R.string.app_like), shadowOf(like).getMessage().toString());
        // NEGATIVE starts a SENDTO email and marks notLikeThisApp.
        press(like, AlertDialog.BUTTON_NEGATIVE);
        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertTrue(SettingsStore.getInstance(app).notLikeThisApp);
    }

    @Test
    public void noMapsOpensDownloadsThenOffersToExit() throws Exception {
        // With the map file deleted, no map is installed.
        new File(store.downloadPath, "kyiv.map").delete();
        start();
        Intent downloads = shadowOf(activity).getNextStartedActivity();
        assertEquals(DownloadActivity.class.getName(), downloads.getComponent().getClassName());
        assertEquals(1, downloads.getIntExtra("key", 0));
        // Without a map, the progress bar must not be running.
        assertFalse(((SmartProgressBar) activity.findViewById(R.id.smartProgressBar)).isRunning());
        // Returning from downloads with still no map must ask whether to exit, and the positive
        // button finishes the screen.
        controller.pause().stop().restart().start().resume();
        idle(500);
        AlertDialog exit = alert();
        assertEquals(app.getString(R.string.dialog_sure), shadowOf(exit).getMessage().toString());
        press(exit, AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }
}
