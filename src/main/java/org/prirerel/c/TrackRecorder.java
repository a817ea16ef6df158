/*
 * connect binds with auto-create and at once takes GPSLoggerService.getRunning(), so a running
 * service is usable before the bind callback. The callback runs only when the binder is the
 * service's LocalBinder. disconnect refreshes the cached state, then unbinds and drops the
 * service.
 */
package org.prirerel.c;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.prirerel.service.logger.GPSLoggerService;

/**
 * Binds GPSLoggerService and reports its logging state (1 logging, 2 paused, 3 stopped) and the
 * id of the track it records, those of the running service from the start. While unbound the last
 * state seen is reported, 3 before any.
 */
public class TrackRecorder {

    private GPSLoggerService service;
    private ServiceConnection connection;
    /**
     * Cached state, refreshed on every read while a service is held.
     */
    private int loggingState = 3;

    public void connect(Context context, final Runnable onConnected) {
        // A second connect while bound is ignored, along with its callback.
        if (connection != null) {
            return;
        }
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                if (binder instanceof GPSLoggerService.LocalBinder) {
                    service = ((GPSLoggerService.LocalBinder) binder).getService();
                    if (onConnected != null) {
                        onConnected.run();
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };
        context.bindService(new Intent(context, GPSLoggerService.class), connection, Context.BIND_AUTO_CREATE);
        service = GPSLoggerService.getRunning();
    }

    public void disconnect(Context context) {
        if (connection != null) {
            // Caches the state while the service is still reachable, so it is still reported after
            // unbinding.
            getLoggingState();
            context.unbindService(connection);
            connection = null;
            service = null;
        }
    }

    public GPSLoggerService getService() {
        return service;
    }

    public int getLoggingState() {
        if (service != null) {
            loggingState = service.getLoggingState();
        }
        return loggingState;
    }

    public Long getTrackId() {
        // Non-positive ids are reported as null.
        return service != null && service.getTrackId() > 0 ? Long.valueOf(service.getTrackId()) : null;
    }
}
