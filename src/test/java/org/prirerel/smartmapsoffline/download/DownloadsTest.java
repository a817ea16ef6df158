/*
 * Drives the downloads screen, the older catalogue screen and the download service under
 * Robolectric against a local MapServer on port 8089. That server serves zips that are built,
 * before any test runs, from the app's bundled map assets into a temporary folder. The server
 * starts once for the class and all tests share it, so a test that deletes, truncates or alters a
 * served file restores it in a finally block. setUp clears the static singletons and the active
 * row id so each test begins with a fresh app. A typical test opens a screen, waits on the main
 * looper until the catalogue has rows and taps a map. It then runs by hand the service start the
 * app asked for and polls until the download row reaches an expected status.
 */
package org.prirerel.smartmapsoffline.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;

import java.io.File;
import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.prirerel.smartmapsoffline.AppPreferences;
import org.prirerel.smartmapsoffline.MapsforgeActivity;
import org.prirerel.smartmapsoffline.R;
import org.prirerel.smartmapsoffline.SmartMapsProduct;
import org.prirerel.smartmapsoffline.data.DownloadDao;
import org.prirerel.smartmapsoffline.data.DownloadItem;
import org.prirerel.smartmapsoffline.data.DownloadStatus;
import org.prirerel.smartmapsoffline.database.SettingsStore;
import org.prirerel.smartmapsoffline.maps.BaseActivity;
import org.prirerel.stubs.server.MapServer;
import org.prirerel.view.DxTabHost;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The downloads screens against the stand-in map server of stubs/, started here on the loopback
 * port that the app's parameter_* strings name.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    /**
     * Shared by every test of the class. Tests that cut a transfer short or change its files
     * restore them, so the next test sees the original zips.
     */
    private static MapServer server;
    /**
     * The temporary folder the server serves from. Tests read zip lengths here to choose break
     * points, and rewrite files here to change what the server answers.
     */
    private static File serverFolder;

    private Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        // catalogue.tsv is copied in first, and makeZips then builds the zips beside it from
        // src/main/assets/maps. The tests later find them at paths such as asia/Tokyo.zip and
        // europe/germany/Berlin.zip.
        File folder = serverFolder = Files.createTempDirectory("mapserver").toFile();
        Files.copy(Paths.get("stubs/server/maps/catalogue.tsv"), new File(folder, "catalogue.tsv").toPath());
        MapServer.makeZips(folder, new File("src/main/assets/maps"));
        // another test run on this machine may hold the port for a while
        for (int tries = 0; server == null; tries++) {
            try {
                // Each failed bind sleeps one second. The exception only propagates once tries
                // exceeds 120, so the class waits roughly two minutes for the port before it
                // fails.
                server = new MapServer(8089, folder);
            } catch (BindException e) {
                if (tries > 120) throw e;
                Thread.sleep(1000);
            }
        }
        // Reached only after construction succeeded, because the loop exits only with server
        // non-null.
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        // Frees port 8089 after the last test, so that another class can bind it, as MapScreenTest
        // does for its update check.
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        // each test has a new app; the process-wide stores must not keep the last one's folders
        ReflectionHelpers.setStaticField(SettingsStore.class, "instance", null);
        // AppPreferences keeps its own static instance; the older catalogue screen reads its
        // download folder from it.
        ReflectionHelpers.setStaticField(AppPreferences.class, "instance", null);
        // -1 stands for no row, so a row id left in this static field by an earlier test does not
        // carry over.
        DownloadService.activeRowId = -1;
        // Every test starts with no purchase recorded; the purchase test records one itself.
        InAppBillingService.clearPurchases();
        // Registers 1048576 blocks in total, free and available for the root path, so StatFs
        // queries there report ample room.
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Polls condition every 20 ms for up to 30 seconds and drains the main looper between polls,
     * so that posted loader results and UI updates run. The final idle runs whatever the
     * satisfying change posted before the caller asserts.
     */
    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; !condition.call(); Thread.sleep(20)) {
            // The deadline is checked before each idle, so a condition that never holds fails the
            // test with the given label instead of hanging.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the dialog's neutral button, the one that goes ahead in these screens. */
    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Runs the work the click posted before the caller checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Key 1 opens the catalogue of all maps. The method only returns once that list has at least
     * one row, so callers can look maps up by position right away.
     */
    private DownloadActivity openDownloads() throws Exception {
        final DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class,
                new Intent(app, DownloadActivity.class).putExtra("key", 1)).setup().get();
        waitFor("catalogue", () -> mapsList(activity).getCount() > 0);
        return activity;
    }

    private static ListView mapsList(DownloadActivity activity) {
        return (ListView) activity.findViewById(R.id.mapsList);
    }

    /**
     * A linear search by product name. It throws instead of returning -1, so a missing map fails
     * the test with its name.
     */
    private static int position(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++)
            if (((SmartMapsProduct) list.getItemAtPosition(i)).name.equals(name)) return i;
        throw new AssertionError(name + " not listed");
    }

    /** Runs the last start of this service that the app asked for, as the system would. */
    private <T extends android.app.Service> ServiceController<T> runStartedService(Class<T> type) {
        // Drains the whole queue of started-service intents and keeps the last one aimed at this
        // class. Starts of other services are consumed and dropped, and the queue is empty
        // afterwards.
        Intent last = null;
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; )
            if (next.getComponent().getClassName().equals(type.getName())) last = next;
        assertNotNull("no start of " + type.getSimpleName(), last);
        // Calls create and then onStartCommand with flags 0 and start id 1. Callers then poll for
        // the work to end, and destroy the controller themselves.
        return Robolectric.buildService(type, last).create().startCommand(0, 1);
    }

    /** The one download row of a test, whatever its state. */
    private DownloadItem lastItem() {
        // Takes the first non-null of getLastModified, getPending and getActive. Each test creates
        // a single download row, so whichever query finds it returns that row.
        DownloadItem item = DownloadDao.getLastModified(app.getContentResolver());
        item = item != null ? item : DownloadDao.getPending(app.getContentResolver());
        return item != null ? item : DownloadDao.getActive(app.getContentResolver());
    }

    private boolean lastItemIs(DownloadStatus status) {
        // a row passing between the queue and the history may be missed once
        DownloadItem item = lastItem();
        // While no row is found the result is false, so waitFor keeps polling instead of failing
        // on null.
        return item != null && item.status == status;
    }

    /** Taps the map in the catalogue and runs the download service until the item leaves RUNNING. */
    private ServiceController<DownloadService> download(DownloadActivity activity, String name, final DownloadStatus end) throws Exception {
        ListView list = mapsList(activity);
        int at = position(list, name);
        // The click gets a freshly bound row view, with the position doubling as the id.
        list.performItemClick(list.getAdapter().getView(at, null, list), at, at);
        // Tab 1 is where a tapped map's download shows; openHistory uses tab 2.
        assertEquals("the download tab opens", 1, ((DxTabHost) activity.findViewById(R.id.tabs)).getCurrentTab());
        // The tap only asks for the service to start; nothing downloads until the start is run
        // here.
        ServiceController<DownloadService> service = runStartedService(DownloadService.class);
        // Both conditions must hold. Once the service has stopped itself, the caller can destroy
        // it without cutting off work that is still running.
        waitFor(name + " " + end, () -> lastItemIs(end) && shadowOf(service.get()).isStoppedBySelf());
        return service;
    }

    private static File mapsDir() {
        // Goes through the current SettingsStore instance, which setUp resets, so the folder is
        // the one this test's app writes the .map and .smdb files into.
        return new File(SettingsStore.getInstance(RuntimeEnvironment.getApplication()).downloadPath);
    }

    @Test
    public void catalogueListsTheServersMaps() throws Exception {
        ListView list = mapsList(openDownloads());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            names.add(((SmartMapsProduct) list.getItemAtPosition(i)).name);
        // the germany folder row is no map
        assertEquals("[Berlin, Kyiv, Tokyo]", names.toString());
        // The details text of a row must end in a size given in MB.
        View row = list.getAdapter().getView(position(list, "Kyiv"), null, list);
        assertTrue(((TextView) row.findViewById(R.id.map_listview_text_details)).getText().toString().endsWith(" MB"));
    }

    @Test
    public void downloadInstallsMapAndSearchData() throws Exception {
        // The service is destroyed only after it stopped itself, so the notice checked next is the
        // one it left behind.
        download(openDownloads(), "Kyiv", DownloadStatus.SUCCESS).destroy();
        // the finished notice stays after the service stops
        Notification notice = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.notification_text_finished), shadowOf(notice).getContentText().toString());
        assertTrue(new File(mapsDir(), "kyiv.map").isFile());
        assertTrue(new File(mapsDir(), "kyiv.smdb").isFile());
        SettingsStore settings = SettingsStore.getInstance(app);
        // The entry in mapsJson is keyed by the zip's name, not by the map file's name.
        assertNotNull("registered for the map screen and the search", settings.mapsJson.optJSONObject("kyiv.zip"));
        assertEquals("kyiv", settings.selectedCountry);
        // The server's counter for "ua" must read exactly 1 after this single download.
        assertEquals(1, server.unzipCount("ua"));
        // lastItem().file is where the zip was saved; installing must delete it.
        assertFalse("the zip is removed", new File(lastItem().file.getPath()).exists());
        // A fresh map screen must load a TileRendererLayer whose data box holds central Kyiv at
        // 50.45, 30.52.
        BaseActivity map = Robolectric.buildActivity(BaseActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        MapView mapView = map.findViewById(R.id.mapView);
        boolean drawn = false;
        for (Layer layer : mapView.getLayerManager().getLayers())
            drawn |= layer instanceof TileRendererLayer
                    && ((TileRendererLayer) layer).getMapDataStore().boundingBox().contains(new LatLong(50.45, 30.52));
        assertTrue("the map screen draws the new map", drawn);
        // The older catalogue screen must show the same map as downloaded, so both screens read
        // the install.
        MapsforgeActivity catalogue = openMapsforge();
        assertEquals("the old catalogue knows it", SmartMapsProduct.ProductState.SmartMapsProduct_State_Downloaded,
                product(catalogue, indexOf(catalogue, "Kyiv")).state);
    }

    @Test
    public void mapsTappedInARowAllInstall() throws Exception {
        DownloadActivity activity = openDownloads();
        ListView list = mapsList(activity);
        // Three taps happen before the service runs once, and that one run must install all three
        // maps.
        for (String name : new String[]{"Berlin", "Kyiv", "Tokyo"}) {
            int at = position(list, name);
            list.performItemClick(list.getAdapter().getView(at, null, list), at, at);
        }
        // Only the last start intent is run, so the service has to take the other two maps from
        // its queue.
        ServiceController<DownloadService> service = runStartedService(DownloadService.class);
        waitFor("the queue's end", () -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        for (String map : new String[]{"berlin.map", "kyiv.map", "tokyo.map"})
            assertTrue(map, new File(mapsDir(), map).isFile());
    }

    @Test
    public void anEmptyUpdateListSaysSo() throws Exception {
        // Key 2 asks for the list of updates, which comes back empty for this server.
        DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class,
                new Intent(app, DownloadActivity.class).putExtra("key", 2)).setup().get();
        TextView empty = (TextView) activity.findViewById(R.id.emptyMapsText);
        // Waits until the placeholder no longer shows the loading message, then expects the
        // empty-list text in the same view.
        waitFor("the loaded list", () -> !empty.getText().toString().equals("Loading the list of maps…"));
        assertEquals("No maps to show", empty.getText().toString());
    }

    @Test
    public void interruptedDownloadResumes() throws Exception {
        DownloadActivity activity = openDownloads();
        // The server cuts the body after half the zip, so the row ends PENDING with exactly that
        // many bytes stored.
        long half = new File(serverFolder, "asia/Tokyo.zip").length() / 2;
        server.breakNextDownloadAfter(half);
        download(activity, "Tokyo", DownloadStatus.PENDING).destroy();
        assertEquals(half, lastItem().bytesDownloaded);
        long total = new File(serverFolder, "asia/Tokyo.zip").length();
        // Both counts are shown as KB with two decimals. For example, 61440 of 122880 bytes would
        // read 60.00 / 120.00 KB.
        assertEquals(String.format("%.2f / %.2f KB", half / 1024f, total / 1024f),
                ((TextView) activity.findViewById(R.id.bytesText)).getText().toString());
        View resume = activity.findViewById(R.id.resumeButton);
        assertEquals(View.VISIBLE, resume.getVisibility());
        resume.performClick();
        ServiceController<DownloadService> service = runStartedService(DownloadService.class);
        waitFor("resumed download", () -> lastItemIs(DownloadStatus.SUCCESS));
        service.destroy();
        // The resumed request must start at the first missing byte, as an open-ended Range from
        // half.
        assertEquals("bytes=" + half + "-", server.lastRange());
        assertTrue(new File(mapsDir(), "tokyo.map").isFile());
    }

    @Test
    public void aChangedFileIsDownloadedAgainFromTheStart() throws Exception {
        DownloadActivity activity = openDownloads();
        File zip = new File(serverFolder, "asia/Tokyo.zip");
        server.breakNextDownloadAfter(zip.length() / 2);
        download(activity, "Tokyo", DownloadStatus.PENDING).destroy();
        // a new ETag: the resumed request's If-Match fails with 412
        assertTrue(zip.setLastModified(zip.lastModified() + 2000));
        activity.findViewById(R.id.resumeButton).performClick();
        ServiceController<DownloadService> service = runStartedService(DownloadService.class);
        waitFor("download", () -> lastItemIs(DownloadStatus.SUCCESS));
        service.destroy();
        // null means the retry sent no Range header at all.
        assertNull("the retry asks for the whole file", server.lastRange());
        assertTrue(new File(mapsDir(), "tokyo.map").isFile());
    }

    @Test
    public void aMissingOrBrokenZipFailsAndInstallsNothing() throws Exception {
        DownloadActivity activity = openDownloads();
        File berlin = new File(serverFolder, "europe/germany/Berlin.zip");
        File tokyo = new File(serverFolder, "asia/Tokyo.zip");
        byte[] tokyoZip = Files.readAllBytes(tokyo.toPath());
        try {
            // With Berlin gone from the server, the row must end FAILURE_SERVER_FILE_NOT_FOUND.
            assertTrue(berlin.delete());
            download(activity, "Berlin", DownloadStatus.FAILURE_SERVER_FILE_NOT_FOUND).destroy();
            // Plain text in place of the zip: the transfer completes, and the row must end
            // FAILURE_DISK_WRITE_ERROR.
            Files.write(tokyo.toPath(), "no zip".getBytes());
            download(activity, "Tokyo", DownloadStatus.FAILURE_DISK_WRITE_ERROR).destroy();
        } finally {
            // Puts Tokyo's bytes back and rebuilds Berlin, so later tests on the shared server see
            // both maps.
            Files.write(tokyo.toPath(), tokyoZip);
            MapServer.makeZips(serverFolder, new File("src/main/assets/maps"));
        }
        assertFalse(new File(mapsDir(), "berlin.map").exists());
        assertFalse(new File(mapsDir(), "tokyo.map").exists());
        // Nothing may count as unpacked for "jp" after the broken zip.
        assertEquals(0, server.unzipCount("jp"));
    }

    @Test
    public void aRestartFromZeroCutsTheOlderPartialFile() throws Exception {
        DownloadActivity activity = openDownloads();
        File zip = new File(serverFolder, "asia/Tokyo.zip");
        byte[] tokyoZip = Files.readAllBytes(zip.toPath());
        try {
            server.breakNextDownloadAfter(zip.length() / 2);
            download(activity, "Tokyo", DownloadStatus.PENDING).destroy();
            // a new, shorter file on the server: 412, and the whole file is asked for again
            Files.write(zip.toPath(), Arrays.copyOf(tokyoZip, 1000));
            // The second break after 100 bytes leaves exactly 100 bytes in the partial file, but
            // only if the older part was cut first.
            server.breakNextDownloadAfter(100);
            activity.findViewById(R.id.resumeButton).performClick();
            ServiceController<DownloadService> service = runStartedService(DownloadService.class);
            // Only the self-stop is awaited, because the row goes back to PENDING and stays there.
            waitFor("the second break", () -> shadowOf(service.get()).isStoppedBySelf());
            service.destroy();
        } finally {
            Files.write(zip.toPath(), tokyoZip);
        }
        assertEquals(100, lastItem().bytesDownloaded);
        // 100 and not the older half plus 100: a restart from zero must truncate the partial file
        // before writing.
        assertEquals("the partial file holds only the new bytes", 100, lastItem().tempFile.length());
    }

    /** A queued download of 120000 bytes, none of them received yet. */
    private long queueDownload() {
        DownloadItem item = new DownloadItem();
        item.downloadUrl = "http://127.0.0.1:8089/maps/asia/Tokyo.zip";
        item.file = new File(app.getCacheDir(), "Tokyo.zip");
        item.tempFile = new File(app.getCacheDir(), "Tokyo.part");
        item.bytesTotal = 120000;
        item.mapName = "Tokyo";
        return DownloadDao.insertDownload(app.getContentResolver(), item);
    }

    @Test
    public void aPausedDownloadOn4GIsTimedByThe4GSpeedMeasured() throws Exception {
        // A connected TYPE_WIMAX network is what the screen treats as 4G.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIMAX, 0, true, NetworkInfo.State.CONNECTED));
        // 1000 bytes a second
        DownloadDao.insertStats(app.getContentResolver(), System.currentTimeMillis(), 5, 60000, 60000);
        // 120000 bytes still to go at 1000 bytes a second is 120 seconds, which the screen must
        // show as "2 minutes".
        queueDownload();
        // The DownloadStarted flag opens the screen as it is opened after a download starts.
        DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class, new Intent(app, DownloadActivity.class)
                .putExtra("key", 1).putExtra("DownloadStarted", true)).setup().get();
        DxTabHost tabs = (DxTabHost) activity.findViewById(R.id.tabs);
        TextView timeLeft = (TextView) activity.findViewById(R.id.timeLeftText);
        // the tab is shown again until the statistics have loaded
        waitFor("2 minutes left", () -> {
            // Switching to tab 2 and back shows tab 1 anew, so it reads the loaded statistics
            // again.
            tabs.setCurrentTab(2);
            tabs.setCurrentTab(1);
            return timeLeft.getText().toString().equals("2 minutes");
        });
    }

    @Test
    public void historyKeepsItsDayHeaderOverARotation() throws Exception {
        // Marking the queued row SUCCESS gives the history exactly one row without running the
        // service.
        DownloadDao.updateStatus(app.getContentResolver(), queueDownload(), DownloadStatus.SUCCESS);
        ActivityController<DownloadActivity> controller = Robolectric.buildActivity(DownloadActivity.class,
                new Intent(app, DownloadActivity.class).putExtra("key", 1)).setup();
        // binding the row moves the cursor that the loader hands to the new screen
        ListView before = openHistory(controller.get());
        // Binding row 0 before recreate leaves the cursor moved when it reaches the rebuilt
        // screen.
        before.getAdapter().getView(0, null, before);
        // Destroys and rebuilds the activity, as after a rotation.
        controller.recreate();
        ListView history = openHistory(controller.get());
        View row = history.getAdapter().getView(0, null, history);
        // The first row must still show its day header after the rebuild.
        assertEquals(View.VISIBLE, row.findViewById(R.id.sectionText).getVisibility());
    }

    private ListView openHistory(DownloadActivity activity) throws Exception {
        ((DxTabHost) activity.findViewById(R.id.tabs)).setCurrentTab(2);
        final ListView history = (ListView) activity.findViewById(R.id.historyList);
        // Expects exactly one row, because every caller has produced a single download.
        waitFor("history", () -> history.getCount() == 1);
        return history;
    }

    /** Picks an item of the history row's context menu. */
    private static void chooseForRow(DownloadActivity activity, ListView history, int group, int item) {
        final View row = history.getAdapter().getView(0, null, history);
        final long id = history.getAdapter().getItemId(0);
        // Overrides getMenuInfo so the fragment sees row 0 and its id, as it would after a long
        // press on that row.
        RoboMenuItem menuItem = new RoboMenuItem(item) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(row, 0, id);
            }
        };
        menuItem.setGroupId(group);
        // Dispatches straight to the history fragment, skipping the activity's own menu handling.
        activity.getSupportFragmentManager().findFragmentById(R.id.historyFragment).onContextItemSelected(menuItem);
    }

    @Test
    public void historyListsOpensAndClears() throws Exception {
        DownloadActivity activity = openDownloads();
        download(activity, "Berlin", DownloadStatus.SUCCESS).destroy();
        ListView history = openHistory(activity);
        View row = history.getAdapter().getView(0, null, history);
        assertEquals("Berlin", ((TextView) row.findViewById(R.id.titleText)).getText().toString());
        // The status text begins with "Installed (" for a finished row.
        assertTrue(((TextView) row.findViewById(R.id.statusText)).getText().toString().startsWith("Installed ("));
        assertEquals(View.VISIBLE, row.findViewById(R.id.sectionText).getVisibility());

        // Zooming to the map selects its country and finishes this screen to go back to the map.
        chooseForRow(activity, history, R.id.group3, R.id.zoomToMap);
        assertEquals("berlin", SettingsStore.getInstance(app).selectedCountry);
        assertTrue("back to the map", activity.isFinishing());

        // The last screen has finished, so a new one is opened for the clearing half of the test.
        activity = openDownloads();
        final ListView cleared = openHistory(activity);
        shadowOf(activity).clickMenuItem(R.id.clearHistoryItem);
        // Confirms the clear dialog. The clearing is handed to AsyncService, whose start the next
        // line runs by hand.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        runStartedService(AsyncService.class);
        waitFor("history cleared", () -> cleared.getCount() == 0);
    }

    @Test
    public void deletingFromHistoryRemovesTheFiles() throws Exception {
        DownloadActivity activity = openDownloads();
        download(activity, "Kyiv", DownloadStatus.SUCCESS).destroy();
        final ListView history = openHistory(activity);
        // Removing the map asks for confirmation first. The removal then runs in AsyncService and
        // must delete both files and the mapsJson entry.
        chooseForRow(activity, history, R.id.group3, R.id.removeMap);
        confirm();
        runStartedService(AsyncService.class);
        waitFor("history row removed", () -> history.getCount() == 0);
        assertFalse(new File(mapsDir(), "kyiv.map").exists());
        assertFalse(new File(mapsDir(), "kyiv.smdb").exists());
        assertNull(SettingsStore.getInstance(app).mapsJson.optJSONObject("kyiv.zip"));
    }

    @Test
    public void mapsforgeActivityDownloadsAndDeletesAMap() throws Exception {
        MapsforgeActivity activity = openMapsforge();
        // The older screen takes its folder from AppPreferences, not SettingsStore.
        String path = AppPreferences.getInstance(app).downloadPath;
        tapProduct(activity, "Kyiv");
        confirm();
        // A finished install closes the screen, so isFinishing marks the end of the download.
        waitFor("install and finish", activity::isFinishing);
        assertTrue(new File(path, "kyiv.map").isFile());
        assertTrue(new File(path, "kyiv.smdb").isFile());
        assertNotNull(SettingsStore.getInstance(app).mapsJson.optJSONObject("kyiv.zip"));

        activity = openMapsforge();
        // A second tap on a map that is already downloaded offers deletion. The files are gone
        // right after the confirm, with no service to run.
        tapProduct(activity, "Kyiv");
        confirm();
        assertFalse(new File(path, "kyiv.map").exists());
        assertFalse(new File(path, "kyiv.smdb").exists());
        assertNull(SettingsStore.getInstance(app).mapsJson.optJSONObject("kyiv.zip"));
    }

    @Test
    public void mapsforgeActivityFiltersByNameAndOpensSubLists() throws Exception {
        MapsforgeActivity activity = openMapsforge();
        // The loading dialog is still the latest dialog even after the catalogue loaded.
        assertEquals("Loading the list of maps…", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        StickyListHeadersListView list = (StickyListHeadersListView) activity.findViewById(R.id.oamMapList);
        // Five rows, with the My location header above the first.
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("My location", ((TextView) list.getAdapter().getHeaderView(0, null, list)).getText().toString());
        ((EditText) activity.findViewById(R.id.edtSearchOAM)).setText("tok");
        // The name filter "tok" leaves exactly one row, and clearing the text brings the full list
        // back.
        assertEquals(1, list.getAdapter().getCount());
        ((EditText) activity.findViewById(R.id.edtSearchOAM)).setText("");
        // "germany" is a folder row; tapping it replaces the list with its single map.
        tapProduct(activity, "germany");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Berlin", ((SmartMapsProduct) list.getAdapter().getItem(0)).name);
        // Back returns from the folder to the top list instead of closing the screen.
        activity.onBackPressed();
        assertEquals(5, list.getAdapter().getCount());
    }

    @Test
    public void mapsforgeDownloaderEndsWithTheScreen() throws Exception {
        ActivityController<MapsforgeActivity> controller = Robolectric.buildActivity(MapsforgeActivity.class,
                new Intent(app, MapsforgeActivity.class).putExtra("key", 1)).setup();
        MapsforgeActivity activity = controller.get();
        StickyListHeadersListView list = (StickyListHeadersListView) activity.findViewById(R.id.oamMapList);
        waitFor("catalogue", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // The worker thread is read by reflection before the download, so the test still holds it
        // after the screen is gone.
        Thread worker = ReflectionHelpers.getField(activity, "downloader");
        File tokyo = new File(serverFolder, "asia/Tokyo.zip");
        try {
            // With the zip deleted, the download has to fail, and the row's state must become
            // Download_Failed.
            assertTrue(tokyo.delete());
            tapProduct(activity, "Tokyo");
            confirm();
            waitFor("the failed download", () -> product(activity, indexOf(activity, "Tokyo")).state
                    == SmartMapsProduct.ProductState.SmartMapsProduct_State_Download_Failed);
        } finally {
            MapServer.makeZips(serverFolder, new File("src/main/assets/maps"));
        }
        // Ends the screen's lifecycle. The worker must then end within waitFor's 30 seconds.
        controller.pause().stop().destroy();
        waitFor("the worker's end", () -> !worker.isAlive());
    }

    private MapsforgeActivity openMapsforge() throws Exception {
        final MapsforgeActivity activity = Robolectric.buildActivity(MapsforgeActivity.class,
                new Intent(app, MapsforgeActivity.class).putExtra("key", 1)).setup().get();
        final StickyListHeadersListView list = (StickyListHeadersListView) activity.findViewById(R.id.oamMapList);
        waitFor("catalogue", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return activity;
    }

    private static SmartMapsProduct product(MapsforgeActivity activity, int i) {
        // Index i counts rows of the sticky-header adapter, the same indexes indexOf returns.
        return (SmartMapsProduct) ((StickyListHeadersListView) activity.findViewById(R.id.oamMapList)).getAdapter().getItem(i);
    }

    private static int indexOf(MapsforgeActivity activity, String name) {
        StickyListHeadersListView list = (StickyListHeadersListView) activity.findViewById(R.id.oamMapList);
        // row 0 is the same map under "My location"
        for (int i = 1; i < list.getAdapter().getCount(); i++)
            if (product(activity, i).name.equals(name)) return i;
        throw new AssertionError(name + " not listed");
    }

    private static void tapProduct(MapsforgeActivity activity, String name) {
        StickyListHeadersListView list = (StickyListHeadersListView) activity.findViewById(R.id.oamMapList);
        int i = indexOf(activity, name);
        // The click goes to the ListView wrapped inside StickyListHeadersListView, with the
        // adapter's row view.
        list.getWrappedList().performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    @Test
    public void purchaseFromTheMapScreenIsNotCompletedUnlessBought() throws Exception {
        BaseActivity map = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // With no purchase recorded, the billing answer leaves adsDisabled false.
        map.startPurchase();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("billing answers unpaid", SettingsStore.getInstance(app).adsDisabled);
        // Records a purchase with the package name as both arguments, after which the same call
        // must turn the ads off.
        InAppBillingService.setPurchase(app.getPackageName(), app.getPackageName());
        map.startPurchase();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the bought purchase turns the ads off", SettingsStore.getInstance(app).adsDisabled);
    }
}
