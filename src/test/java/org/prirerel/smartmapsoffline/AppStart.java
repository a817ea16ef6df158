package org.prirerel.smartmapsoffline;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.prirerel.stubs.server.MapServer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start command (README): launches the manifest's launcher activity under Robolectric and
 * goes through the start as a user would (storage permission granted, bundled maps copied, Go) to the
 * map screen, printing the text of each screen and saving a PNG of it under target/screens/.
 * Not a test of its own (surefire's default includes leave it out): run with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private int screen;

    @Test
    public void start() throws Exception {
        // the map server stand-in (README) that the catalogue and the map's update check ask
        File serverMaps = new File("stubs/server/maps");
        MapServer.makeZips(serverMaps, new File("src/main/assets/maps"));
        MapServer server = new MapServer(8089, serverMaps);
        server.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // the device's storage: 4 GB, half of it free
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        show(splash, "launcher");
        View go = splash.findViewById(R.id.btnGoMap);
        for (int i = 0; i < 600 && go.getVisibility() != View.VISIBLE && !splash.isFinishing(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        show(splash, "maps copied");
        Intent next = shadowOf(splash).getNextStartedActivity();
        if (next == null) {
            go.performClick();
            next = shadowOf(splash).getNextStartedActivity();
        }
        ActivityController<? extends Activity> map = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
        wait(5);
        show(map.get(), "map screen");
        // with no map registered yet, the map screen opens the downloads; their catalogue names the
        // installed maps, so Back shows them on the map
        next = shadowOf(map.get()).getNextStartedActivity();
        if (next != null) {
            map.pause().stop();
            ActivityController<? extends Activity> downloads = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
            wait(5);
            show(downloads.get(), "opened by the map screen");
            downloads.get().onBackPressed();
            downloads.pause().stop().destroy();
            map.restart().start().resume();
            wait(10);
            show(map.get(), "map screen, back from the downloads");
        }
        server.stop();
    }

    /** Lets the app's threads work for the given seconds (the map's tiles are rendered on mapsforge's threads). */
    private static void wait(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 5; i++) {
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        }
    }

    private void show(Activity activity, String what) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        boolean showing = dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == activity;
        View root = showing ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        System.out.println("=== Screen " + (++screen) + ": " + activity.getClass().getSimpleName() + " (" + what + ")");
        print(activity.getWindow().getDecorView());
        if (showing) {
            System.out.println("  dialog:");
            print(root);
        }
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screens/" + screen + "-" + activity.getClass().getSimpleName() + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("    picture: " + out.getAbsolutePath());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("    " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
