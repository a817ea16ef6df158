/*
 * When a broadcast reports GPS as enabled, asks PermissionHelper to check the fine-location
 * permission. Provider-change broadcasts are matched, but their extra is only read.
 */
package org.prirerel.smartmapsoffline.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.prirerel.smartmapsoffline.location.permission.PermissionHelper;

public class GpsBroadcastReceiver extends BroadcastReceiver {
    public GpsBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.location.GPS_ENABLED_CHANGE")) {
            // A missing "enabled" extra defaults to true, so the permission check also runs in
            // that case.
            if (intent.getBooleanExtra("enabled", true)) {
                PermissionHelper.checkPermission(context,"android.permission.ACCESS_FINE_LOCATION");
            }
        }
        else if (intent.getAction().equals("android.location.PROVIDERS_CHANGED")) {
            intent.getBooleanExtra("providerEnabled", true);
        }
    }
}
