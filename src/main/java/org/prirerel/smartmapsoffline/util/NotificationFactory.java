/*
 * Builds a notification with a title, text, icon and tap action, and picks how to build it from
 * the running API level. From API 11 it uses Notification.Builder; before that it uses the old
 * constructor plus setLatestEventInfo. On API 26 and above the notification is also bound to a
 * fixed channel id.
 */
package org.prirerel.smartmapsoffline.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import java.lang.reflect.Method;

public class NotificationFactory {

    @SuppressWarnings("deprecation")
    public static Notification buildNotification(Context context, PendingIntent pendingIntent, String title, String msg, int iconResId){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? buildModernNotification(context, pendingIntent, title, msg, iconResId) : buildLegacyNotification(context, pendingIntent, title, msg, iconResId);
    }

    /**
     * Used only below API 11; it sets an empty ticker text and takes the current time as the
     * notification's timestamp.
     */
    @SuppressWarnings("deprecation")
    private static Notification buildLegacyNotification(Context context, PendingIntent pendingIntent, String title, String msg, int iconResId){
        // This constructor is deprecated.
        final Notification notification = new Notification(iconResId, "", java.lang.System.currentTimeMillis());

        try{
            // setLatestEventInfo is looked up and invoked reflectively.
            final Method deprecatedMethod = notification.getClass().getMethod("setLatestEventInfo", Context.class, CharSequence.class, CharSequence.class, PendingIntent.class);
            // Any failure in the lookup or the call is swallowed, so the notification comes back
            // without title, text or content intent.
            deprecatedMethod.invoke(notification, context, title, msg, pendingIntent);
        } catch (Exception e){

        }
        return notification;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @SuppressWarnings("deprecation")
    private static Notification buildModernNotification(Context context, PendingIntent pendingIntent, String title, String msg, int iconResId){
        // This builder is available in API 11+.
        final android.app.Notification.Builder builder = new android.app.Notification.Builder(context)
                .setContentTitle(title)
                .setContentText(msg)
                .setContentIntent(pendingIntent)
                .setSmallIcon(iconResId);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("DownloadNotificationSmartMaps");
        }

        // build() exists from API 16; on 11 through 15 getNotification gives the same result.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? builder.build() : builder.getNotification();
    }
}
