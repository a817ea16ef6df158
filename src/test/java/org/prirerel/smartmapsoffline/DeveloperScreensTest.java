/*
 * Checks the developer screens under Robolectric. DevPrefsActivity's checkboxes must write through
 * to DevPrefs, and DeveloperActivity2 must start GPSLoggerService and post a demo notification.
 * WebActivity's demo buttons must switch SmartProgressBar between running and its empty message,
 * and that message must keep its text and colour after a configuration change. Each test builds
 * its own activity and reads results only through views, shadows and DevPrefs.
 */
package org.prirerel.smartmapsoffline;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.prirerel.service.logger.GPSLoggerService;
import org.prirerel.smartmapsoffline.developer.DevPrefs;
import org.prirerel.smartmapsoffline.developer.DevPrefsActivity;
import org.prirerel.smartmapsoffline.developer.DeveloperActivity2;
import org.prirerel.smartmapsoffline.developer.WebActivity;
import org.prirerel.views.SmartProgressBar;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeveloperScreensTest {

    @Test
    public void devPrefsSwitchesReachDevPrefs() {
        DevPrefsActivity activity = Robolectric.buildActivity(DevPrefsActivity.class).setup().get();
        // Default states: Android location off, widget distance on.
        CheckBoxPreference android = (CheckBoxPreference) activity.findPreference(DevPrefs.ANDROID_LOCATION);
        CheckBoxPreference distance = (CheckBoxPreference) activity.findPreference(DevPrefs.WIDGET_DISTANCE);
        assertFalse(android.isChecked());
        assertTrue(distance.isChecked());
        // Clicks rows 0 and 4 of the preference list. The asserts show these rows toggle Android
        // location on and widget distance off, and that DevPrefs reads back the new values.
        shadowOf(activity.getListView()).performItemClick(0);
        shadowOf(activity.getListView()).performItemClick(4);
        assertTrue(android.isChecked());
        assertTrue(DevPrefs.isAndroidLocation(activity));
        assertFalse(DevPrefs.isWidgetDistance(activity));
    }

    @Test
    public void notificationDemoAndLoggerService() {
        DeveloperActivity2 activity = Robolectric.buildActivity(DeveloperActivity2.class).setup().get();
        // Creating the screen starts the logger service.
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(GPSLoggerService.class.getName(), service.getComponent().getClassName());
        activity.findViewById(R.id.notification).performClick();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The demo posts its notification under id 0.
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("Network status changed", shadowOf(notification).getContentText().toString());
        Intent view = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The view intent carries a data URI ending in /-1.
        assertTrue(view.getData().toString().endsWith("/-1"));
    }

    @Test
    public void progressBarDemoStates() {
        WebActivity activity = Robolectric.buildActivity(WebActivity.class).setup().get();
        SmartProgressBar bar = activity.findViewById(R.id.smartProgressBar);
        View empty = bar.findViewById(R.id.emptyTextView);
        // Demo button 1 starts the bar. Button 2 stops it and shows the empty message "Nothing
        // found".
        activity.findViewById(R.id.controlsDemo1).performClick();
        assertTrue(bar.isRunning());
        activity.findViewById(R.id.controlsDemo2).performClick();
        assertFalse(bar.isRunning());
        assertTrue(empty.isShown());
        assertEquals("Nothing found", ((TextView) empty).getText().toString());
        activity.findViewById(R.id.controlsDemo3).performClick();
        // Demo 3 takes effect only after 300 ms of main-looper time. It runs the bar again and
        // hides the message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(bar.isRunning());
        assertFalse(empty.isShown());
        // the faded-out message shown again is opaque
        activity.findViewById(R.id.controlsDemo2).performClick();
        // Alpha is read on the message's parent view, which must be back at 1 after having been
        // faded out.
        assertEquals(1f, ((View) empty.getParent()).getAlpha(), 0);
        // Button 4 stops the bar.
        activity.findViewById(R.id.controlsDemo4).performClick();
        assertFalse(bar.isRunning());
    }

    @Test
    public void progressBarMessageAfterRotation() {
        WebActivity activity = Robolectric.buildActivity(WebActivity.class).setup().get();
        SmartProgressBar bar = activity.findViewById(R.id.smartProgressBar);
        // Passes the current configuration to the bar, as a rotation would, before any content is
        // set. The message set afterwards must still use the given string and the smpMessageColor
        // colour.
        bar.dispatchConfigurationChanged(activity.getResources().getConfiguration());
        bar.setEmptyContent(R.string.storage_card, R.drawable.empty_list);
        bar.showEmpty();
        TextView message = bar.findViewById(R.id.emptyTextView);
        assertEquals(activity.getString(R.string.storage_card), message.getText().toString());
        assertEquals(activity.getResources().getColor(R.color.smpMessageColor), message.getCurrentTextColor());
    }
}
