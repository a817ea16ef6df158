/*
 * Robolectric tests of the start screen, GettingStartedActivity: the version on the splash, the
 * dialog after storage permission is refused, the first-run copy of bundled maps followed by a
 * jump to BaseActivity, the warning when space is short, and the go-to-map button once a map is
 * registered. Before each test the SettingsStore and AppPreferences singletons are cleared and the
 * storage is given a fixed free size. Every screen is made through start(), so tearDown can
 * destroy each one. The copy runs on its own thread, so awaitMapScreen alternates between running
 * the main looper and sleeping until a screen starts or the button shows.
 */
package org.prirerel.smartmapsoffline;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.prirerel.smartmapsoffline.database.SettingsStore;
import org.prirerel.smartmapsoffline.maps.BaseActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    /**
     * Keeps every controller that start() creates, including the second screen in
     * goToMapButtonOnceAMapIsInstalled, so tearDown destroys them all.
     */
    private final List<ActivityController<GettingStartedActivity>> started = new ArrayList<>();

    private GettingStartedActivity start() {
        // setup() takes the activity through create, start and resume, so the copy thread and
        // timers are already running when this returns.
        started.add(Robolectric.buildActivity(GettingStartedActivity.class).setup());
        return started.get(started.size() - 1).get();
    }

    /** Closing the screens stops their progress timers. */
    @After
    public void tearDown() {
        for (ActivityController<GettingStartedActivity> controller : started)
            controller.destroy();
    }

    @Before
    public void setUp() {
        // Clearing both instances makes each test build a new store and preferences in its own
        // application, with no path or map list left from a previous test.
        ReflectionHelpers.setStaticField(SettingsStore.class, "instance", null);
        ReflectionHelpers.setStaticField(AppPreferences.class, "instance", null);
        // a device with 400 MB free on its storage
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 200000, 100000, 100000);
    }

    /** Waits for the copy thread: it opens the map screen (or shows the start button) when done. */
    static Intent awaitMapScreen(GettingStartedActivity activity) throws InterruptedException {
        ShadowActivity shadow = shadowOf(activity);
        // At most 100 rounds of 500 ms looper time plus a 100 ms sleep, so the wait gives up with
        // null after about ten seconds of real time.
        for (int i = 0; i < 100; i++) {
            // idleFor moves the paused main looper's clock forward, which runs the delayed
            // progress updates and the copy thread's posted callbacks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Intent next = shadow.getNextStartedActivity();
            if (next != null)
                return next;
            // With a map already registered the screen waits on its button instead of leaving by
            // itself; clicking it produces the intent that is then returned.
            if (activity.findViewById(R.id.btnGoMap).isShown()) {
                activity.findViewById(R.id.btnGoMap).performClick();
                return shadow.getNextStartedActivity();
            }
            Thread.sleep(100);
        }
        return null;
    }

    @Test
    public void splashShowsVersion() throws Exception {
        GettingStartedActivity activity = start();
        TextView version = activity.findViewById(R.id.about_ver);
        assertEquals("Version 1.0", version.getText().toString());
        // The test still waits for the copy so the screen is not destroyed with the copy thread
        // halfway through.
        awaitMapScreen(activity);
    }

    @Test
    public void refusedStorageOffersSettings() throws Exception {
        GettingStartedActivity activity = start();
        awaitMapScreen(activity);
        // Delivers a refused WRITE_EXTERNAL_STORAGE result with request code 1 directly, as if the
        // system prompt had been declined.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Allow Storage in Settings"));
        assertEquals("Exit", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        while (shadowOf(activity).getNextStartedActivityForResult() != null) ; // the map screen's start
        // The positive button must open the app details settings page with request code 5555,
        // which the next lines check.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click's work is posted to the main looper, so it has to run before the started
        // activity can be read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(5555, settings.requestCode);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
    }

    @Test
    public void firstRunCopiesMapsAndOpensMap() throws Exception {
        GettingStartedActivity activity = start();
        Intent next = awaitMapScreen(activity);
        assertNotNull(next);
        assertEquals(BaseActivity.class.getName(), next.getComponent().getClassName());
        File maps = new File(SettingsStore.getInstance(activity).downloadPath);
        // For each bundled asset, available() on a newly opened stream is compared with the copied
        // file's length.
        for (String name : activity.getAssets().list("maps"))
            assertEquals(activity.getAssets().open("maps/" + name).available(), new File(maps, name).length());
    }

    @Test
    public void tooLittleSpaceWarnsAndStays() throws Exception {
        // 4 KB free, less than the bundled maps take
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 200000, 1, 1);
        GettingStartedActivity activity = start();
        // Polls at most 100 times at 50 ms, about five seconds, until any dialog has appeared.
        for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(activity.getString(R.string.storage_enough_memory), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // With too little space the screen neither closes nor starts the map screen.
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void goToMapButtonOnceAMapIsInstalled() throws Exception {
        // The first screen copies the maps and goes on to the map screen, so the second start sees
        // them already installed.
        awaitMapScreen(start());
        // Registering a map is what makes the second screen show the go-to-map button.
        SettingsStore.getInstance(RuntimeEnvironment.getApplication()).saveMapInfo("kyiv.zip", "kyiv", 1f, "kyiv", "Киев", "Київ");
        GettingStartedActivity activity = start();
        Intent next = awaitMapScreen(activity);
        assertTrue(activity.findViewById(R.id.btnGoMap).isShown());
        // The progress text reads 100 / 100 because the copy has finished.
        assertEquals("100 / 100", ((TextView) activity.findViewById(R.id.textView1)).getText().toString());
        assertEquals(BaseActivity.class.getName(), next.getComponent().getClassName());
        // Checked with equality, so the intent may carry exactly these two flags and no others.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, next.getFlags());
        assertTrue(activity.isFinishing());
    }
}
