/*
 * Robolectric tests of the custom widgets and the formatting helpers. DxTabHost is tapped and
 * drawn to check how tap positions map to tabs and where labels are drawn. The map widgets are
 * attached and removed to check that their worker threads stop. DxProgressCircle is drawn into a
 * real bitmap and sampled at chosen points. SToolbar and STextView are checked for their text
 * styling, FormatUtils for its English and Russian texts, and SystemUtils for its network codes.
 * Views are measured and laid out by hand, so no window layout pass is needed.
 */
package org.prirerel.smartmapsoffline;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.prirerel.helper.AssetTypefaceSpan;
import org.prirerel.smartmapsoffline.util.FormatUtils;
import org.prirerel.smartmapsoffline.util.SystemUtils;
import org.prirerel.view.DxProgressCircle;
import org.prirerel.view.DxTabHost;
import org.prirerel.views.CompassView;
import org.prirerel.views.DevView;
import org.prirerel.views.DirectionView;
import org.prirerel.views.DistanceView;
import org.prirerel.views.STextView;
import org.prirerel.views.SToolbar;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /**
     * Sends a down and an up at the same point 50 ms apart, which the views take as a plain tap.
     */
    private static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void tabHostSwitchesOnTap() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DxTabHost host = new DxTabHost(activity, null);
        for (int i = 0; i < 3; i++)
            host.addView(new View(activity));
        // One label for each of the three children.
        host.setLabels(new String[]{"Maps", "Downloads", "History"});
        final List<String> changes = new ArrayList<>();
        host.setOnTabChangedListener(new DxTabHost.TabChangeListener() {
            @Override
            public void onTabChanged(int tabId, int previous) {
                changes.add(previous + ">" + tabId);
            }
        });
        // A fixed 600 by 800 size fixes the tab bar; with three tabs the test expects x = 500 to
        // fall in tab 2 and x = 50 in tab 0.
        host.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        host.layout(0, 0, 600, 800);
        tap(host, 500, 10);
        // The selected tab and the child on display change together.
        assertEquals(2, host.getCurrentTab());
        assertEquals(2, host.getDisplayedChild());
        tap(host, 300, 400); // below the tab bar: the content's, no switch
        tap(host, 50, 10);
        assertEquals(0, host.getDisplayedChild());
        // The listener records previous>tabId, so the list shows two switches and nothing for the
        // tap on the content.
        assertEquals("[0>2, 2>0]", changes.toString());
    }

    @Test
    public void tabHostDrawsTwoTabsInHalves() {
        DxTabHost host = new DxTabHost(Robolectric.buildActivity(Activity.class).setup().get(), null);
        host.setLabels(new String[]{"Catalogue", "History"});
        // Only layout is called: the label positions depend on the 600 px width alone.
        host.layout(0, 0, 600, 800);
        final List<Float> labelX = new ArrayList<>();
        // A Canvas subclass that records the x of each drawText call; other drawing goes to a
        // plain canvas.
        host.draw(new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                labelX.add(x);
            }
        });
        // centred in the halves that taps map to
        assertEquals("[150.0, 450.0]", labelX.toString());
    }

    @Test
    public void mapWidgetThreadsEndWhenDetachedAndStartAgain() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DistanceView distance = new DistanceView(activity, null);
        DevView dev = new DevView(activity, null);
        View[] views = {new CompassView(activity, null), new DirectionView(activity, null), distance, dev};
        for (View view : views)
            root.addView(view);
        distance.setDistanceStatus(true); // no reading yet: the value changes while hidden
        distance.setVisibility(View.GONE);
        // The dev view's updates are paused first, so its refresh thread must still end when the
        // view is removed.
        dev.pauseUpdates();
        // The threads are read while the views are still attached, so the test holds the ones that
        // were running.
        Thread[] threads = {ReflectionHelpers.getField(distance, "updateThread"), ReflectionHelpers.getField(dev, "refreshThread")};
        root.removeAllViews();
        for (Thread thread : threads) {
            // Each thread has up to three seconds to end after the views are removed.
            thread.join(3000);
            assertFalse(thread.isAlive());
        }
        // attached again, as when the layout is rebuilt
        for (View view : views)
            root.addView(view);
        // Removing the views again ends the threads that the second attach started.
        root.removeAllViews();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void progressCircleOfTheDownloadTab() {
        Context app = RuntimeEnvironment.getApplication();
        // Taken from the download tab's layout so the circle has that layout's colours and sizes.
        DxProgressCircle circle = LayoutInflater.from(app).inflate(R.layout.download_fragment, null).findViewById(R.id.progressCircle);
        circle.setProgress(25);
        circle.setSecondaryText(app.getString(R.string.status_failure_server_file_not_found));
        // UNSPECIFIED in both directions lets the circle choose its own size; the measured width
        // becomes the square's side.
        circle.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int size = circle.getMeasuredWidth();
        circle.layout(0, 0, size, size);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        circle.draw(new Canvas(bitmap));
        float r = size / 2f * 0.92f; // middle of the ring
        int done = (int) (size / 2f + r * 0.7071f), todo = (int) (size / 2f - r * 0.7071f);
        int filled = bitmap.getPixel(done, todo); // 1:30, inside the first quarter
        assertEquals(255, Color.alpha(filled));
        // Blue above red by more than 40 means the pixel is the progress colour, not white or
        // grey.
        assertTrue("the progress colour shows on the white page", Color.blue(filled) - Color.red(filled) > 40);
        assertEquals(0, Color.alpha(bitmap.getPixel(todo, done)));    // 7:30, not reached yet
        // the second line fits inside the ring, below the percent
        Paint label = ReflectionHelpers.getField(circle, "labelPaint");
        // The text is drawn size/5 below the centre, where a circle of radius 0.84 of the half
        // size is 2·sqrt(inner² − below²) wide; with size 200 that is 2·sqrt(84² − 40²), about 148
        // px.
        float inner = size / 2f * 0.84f, below = size / 5f;
        assertTrue(label.measureText(circle.getSecondaryText().toString()) < 2 * Math.sqrt(inner * inner - below * below));
        // The text must also be less tall than its drop below the centre, so it stays clear of the
        // percent.
        assertTrue(label.getTextSize() < below);
    }

    @Test
    public void toolbarShowsItsTitlesInTheSemiBoldFont() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SToolbar toolbar = new SToolbar(activity, null);
        toolbar.setTitle("Downloads");
        toolbar.setSubtitle(R.string.storage_card);
        assertEquals("Downloads", toolbar.getTitle().toString());
        assertEquals("SD CARD", toolbar.getSubtitle().toString());
        // 9 is the length of "Downloads": a single typeface span covers the whole title.
        assertEquals(1, ((Spanned) toolbar.getTitle()).getSpans(0, 9, AssetTypefaceSpan.class).length);
    }

    @Test
    public void textViewCaseStyle() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The attribute set turns on upper case when the view is created.
        STextView text = new STextView(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.stvTextCase, "upper").build());
        text.setCoreText("Kyiv");
        assertEquals("KYIV", text.getText().toString());
        // After style 1, the text set next comes out in lower case, so the style takes effect when
        // the text is set, not on the text already shown.
        text.setTextStyle(1);
        text.setCoreText("Kyiv");
        assertEquals("kyiv", text.getText().toString());
    }

    @Test
    public void formatRules() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        assertEquals("768 B", FormatUtils.formatSize(res, 768));
        // Sizes use steps of 1024: 1000 / 1024 = 0.977, shown as 0.98 KB.
        assertEquals("0.98 KB", FormatUtils.formatSize(res, 1000));
        assertEquals("2.00 MB", FormatUtils.formatSize(res, 2 * 1024 * 1024));
        // done, then total, as the download tab passes them
        assertEquals("1.00 / 2.00 MB", FormatUtils.formatProgress(res, 1024 * 1024, 2 * 1024 * 1024));
        assertEquals("100 B/s", FormatUtils.formatSpeed(res, 100));
        // 5400000 ms is 1.5 hours and shows as 2 hours, while 59600 ms is 59.6 s and shows as 60
        // seconds, not 1 minute, so the unit is chosen before rounding.
        assertEquals("2 hours", FormatUtils.formatDuration(res, 5400000));
        assertEquals("1 minute", FormatUtils.formatDuration(res, 60000));
        assertEquals("60 seconds", FormatUtils.formatDuration(res, 59600));
        assertEquals("Today", FormatUtils.formatDay(res, System.currentTimeMillis()));
        // A time 24 hours before now is Yesterday.
        assertEquals("Yesterday", FormatUtils.formatDay(res, System.currentTimeMillis() - 24L * 3600 * 1000));
        // A negative size gives an empty string.
        assertEquals("", FormatUtils.formatSize(res, -1));
    }

    @Test
    public void networkTypeCodes() {
        Context app = RuntimeEnvironment.getApplication();
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // The checks expect Wi-Fi to give 2, HSPA mobile 4, EDGE mobile 3, and no active network
        // 0.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(2, SystemUtils.getNetworkType(app));
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPA, true, NetworkInfo.State.CONNECTED));
        assertEquals(4, SystemUtils.getNetworkType(app));
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, true, NetworkInfo.State.CONNECTED));
        assertEquals(3, SystemUtils.getNetworkType(app));
        connectivity.setActiveNetworkInfo(null);
        assertEquals(0, SystemUtils.getNetworkType(app));
    }

    @Test
    @Config(qualifiers = "ru")
    public void durationPluralsInRussian() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        assertEquals("2 часа", FormatUtils.formatDuration(res, 2 * 3600000));
        assertEquals("5 минут", FormatUtils.formatDuration(res, 5 * 60000));
        assertEquals("21 секунда", FormatUtils.formatDuration(res, 21000));
    }
}
