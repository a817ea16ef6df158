package org.prirerel.smartmapsoffline.location;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import org.prirerel.smartmapsoffline.R;
import org.prirerel.smartmapsoffline.maps.BaseActivity;
import org.prirerel.smartmapsoffline.util.NotificationFactory;

/**
 * Foreground service that keeps the app's location use alive while the map is in the background.
 * An intent with ACTION_STOP takes it out of the foreground and stops it.
 */
public class LocationService extends Service {

    public static final String ACTION_STOP = "org.prirerel.smartmapsoffline.location.STOP";

    private final Handler handler = new Handler();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            handler.post(new ServiceStopTask(this));
            return START_NOT_STICKY;
        }
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, BaseActivity.class), PendingIntent.FLAG_IMMUTABLE);
        startForeground(1, NotificationFactory.buildNotification(this, open, getString(R.string.app_name),
                getString(R.string.GetLocation1), R.drawable.smartmaps));
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
