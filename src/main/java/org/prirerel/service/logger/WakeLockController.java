/*
 * Keeps the CPU running while logging is on by holding at most one partial wake lock from the
 * system power service. setWakeLockHeld takes or drops the lock by state, release drops it on
 * request, and finalize releases any lock still held at collection.
 */
package org.prirerel.service.logger;

import android.content.Context;
import android.os.PowerManager;

public class WakeLockController {
    private final Context mContext;

    private PowerManager.WakeLock wakeLock;

    WakeLockController(final Context context) {
        mContext = context;
    }

    // A state of 1 replaces any held lock with a fresh partial wake lock; any other state releases it.
    public void setWakeLockHeld(int loggingState) {
        if (loggingState == 1) {
            PowerManager powerManager =
                    (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);

            // Dropping the old lock first means a repeated state of 1 never leaves an earlier lock
            // held with no reference to it.
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }

            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "WakeLockTag");
            // Acquired with no timeout, so it stays held until one of the release paths runs.
            wakeLock.acquire();
        } else {
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (null != wakeLock)
            wakeLock.release();
    }

    public void release() {
        if (null != wakeLock){
            wakeLock.release();
            wakeLock = null;
        }
    }
}
