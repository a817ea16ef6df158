package org.prirerel.smartmapsoffline.maps;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.prirerel.smartmapsoffline.AppPreferences;
import org.prirerel.smartmapsoffline.R;
import org.prirerel.smartmapsoffline.database.SettingsStore;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The map screen (BaseActivity with ImprovedMapFragment) over the bundled sample map installed in
 * the maps folder, used as a user would: taps, long presses, the drawer and fixes of the device.
 */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {
    private Application app;
    private SettingsStore store;
    private ActivityController<BaseActivity> controller;
    private BaseActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(SettingsStore.class, "instance", null);
        ReflectionHelpers.setStaticField(AppPreferences.class, "instance", null);
        store = SettingsStore.getInstance(app);
        File maps = new File(store.downloadPatch);
        maps.mkdirs();
        for (String name : new String[]{"kyiv.map", "kyiv.smdb"}) {
            try (InputStream in = app.getAssets().open("maps/" + name)) {
                Files.copy(in, new File(maps, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        store.saveMapInfo("kyiv.zip", "Kyiv", 1f, "kyiv", "Київ", "Київ");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(locationManager()).setLocationEnabled(true);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
    }

    private LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
    }

    private BaseActivity start() {
        controller = Robolectric.buildActivity(BaseActivity.class).setup();
        activity = controller.get();
        idle(1000);
        return activity;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private MapView mapView() {
        return activity.findViewById(R.id.mapView);
    }

    private List<Layer> layers() {
        return new ArrayList<>(mapView().getLayerManager().getLayers());
    }

    private <T extends Layer> List<T> layers(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Layer layer : layers()) if (type.isInstance(layer)) found.add(type.cast(layer));
        return found;
    }

    /** A finger put down on the map at a point and lifted after holdMillis. */
    private void touch(LatLong point, long holdMillis) {
        Point p = mapView().getMapViewProjection().toPixels(point);
        long down = SystemClock.uptimeMillis();
        mapView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, (float) p.x, (float) p.y, 0));
        idle(holdMillis);
        mapView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, (float) p.x, (float) p.y, 0));
        idle(500);
    }

    private LatLong center() {
        return mapView().getModel().mapViewPosition.getCenter();
    }

    private static AlertDialog alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        return dialog;
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle(100);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void drawerRow(int position) {
        ListView drawer = activity.findViewById(R.id.list_slidermenu);
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        idle(200);
    }

    private void fix(double lat, double lon, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(location);
        idle(100);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void opensWithTheInstalledMapDrawn() throws Exception {
        start();
        assertEquals(1, layers(TileRendererLayer.class).size());
        // no fix and no saved view: the map's top city at zoom 11
        assertEquals(11, mapView().getModel().mapViewPosition.getZoomLevel());
        assertEquals(50.4501, center().latitude, 1e-4);
        mapView().getModel().mapViewPosition.setMapPosition(new org.mapsforge.core.model.MapPosition(new LatLong(50.4465, 30.5225), (byte) 16));
        View root = activity.getWindow().getDecorView();
        int roads = 0;
        for (int i = 0; i < 50 && roads == 0; i++) {
            Thread.sleep(200);
            idle(200);
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            for (int x = 0; x < bitmap.getWidth(); x++)
                for (int y = 0; y < bitmap.getHeight(); y++)
                    if (bitmap.getPixel(x, y) == 0xFFF0A060) roads++;
        }
        assertTrue("primary road drawn", roads > 50);
    }

    @Test
    public void coordinateSearch() {
        start();
        drawerRow(2);
        AlertDialog dialog = alert();
        ((TextView) dialog.findViewById(R.id.et_Latitude)).setText("50.4441");
        ((TextView) dialog.findViewById(R.id.et_Longitude)).setText("30.5238");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(19, mapView().getModel().mapViewPosition.getZoomLevel());
        assertEquals(new LatLong(50.4441, 30.5238), layers(Marker.class).get(0).getLatLong());
        drawerRow(2);
        dialog = alert();
        ((TextView) dialog.findViewById(R.id.et_Latitude)).setText("fifty");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Incorrect coordinates!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, layers(Marker.class).size());
    }
}
