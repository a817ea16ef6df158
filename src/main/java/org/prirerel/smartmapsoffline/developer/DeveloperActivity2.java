/*
 * Developer screen with one button that posts a demo notification, and which on creation starts
 * GPSLoggerService. The notification opens a view of a segments content URI when tapped; service
 * start failures, including several linkage errors, are caught and printed so the screen still
 * opens.
 */
package org.prirerel.smartmapsoffline.developer;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import org.prirerel.c.SegmentsContract;
import org.prirerel.service.logger.GPSLoggerService;
import org.prirerel.smartmapsoffline.R;

public class DeveloperActivity2 extends AppCompatActivity {
    private void pushIntentDemo(Context context) {

        // The same title and text strings fill the channel name and the notification's title,
        // ticker and body.
        String notificationTitle = context.getString(R.string.service_title);
        String notificationText = context.getString(R.string.service_networkstatus);

    	Intent notificationIntent = new Intent(context, GPSLoggerService.class);
		notificationIntent.putExtra("title", notificationTitle);
		notificationIntent.putExtra("text", notificationText);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // withAppendedId adds /-1 to the end of the content URI path.
        Uri uri = ContentUris.withAppendedId(SegmentsContract.CONTENT_URI, -1);
        //tapping the notification views the content uri
        PendingIntent viewIntent = PendingIntent.getActivity(context, 0, new Intent((Intent.ACTION_VIEW), uri), PendingIntent.FLAG_IMMUTABLE);

        Resources res = context.getResources();
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(NOTIFICATION_SERVICE);
        // From API 26 a notification shows only on a registered channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notificationManager.createNotificationChannel(new NotificationChannel("developer", notificationTitle, NotificationManager.IMPORTANCE_DEFAULT));
        // The channel id must match the one registered above for the notification to appear on API
        // 26 and later.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "developer");

        // The large icon is set only on API 11 and later; older versions get the small icon alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            builder.setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.smartmaps_alertdialog));
        }

        builder.setSmallIcon(R.drawable.smartmaps_notify)
                .setTicker(context.getString(R.string.service_networkstatus))
                .setContentTitle(context.getString(R.string.service_title))
                .setContentText(context.getString(R.string.service_networkstatus))
                .setContentIntent(viewIntent)
                .setAutoCancel(true); // This hides the notification after tapping it
        // Fixed id 0 means each tap replaces the previous demo notification instead of adding
        // another.
        notificationManager.notify(0, builder.build());

    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_developer2);

        final Context context = this;

        Button notificationButton = findViewById(R.id.notification);
        notificationButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                pushIntentDemo(context);
            }
        });

        // Runs only when a debugger is already connected, so normal launches never reach the wait.
        if (Debug.isDebuggerConnected())
            Debug.waitForDebugger();

        // Errors do not extend Exception, so each Error type listed below needs its own catch; all
        // failures are printed and onCreate carries on.
        try {
            startService(new Intent(this, GPSLoggerService.class));
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        catch(UnsatisfiedLinkError ex) {
            ex.printStackTrace();
        }
        catch(NoClassDefFoundError ex) {
            ex.printStackTrace();
        }
        catch(ExceptionInInitializerError ex) {
            ex.printStackTrace();
        }
    }

}
