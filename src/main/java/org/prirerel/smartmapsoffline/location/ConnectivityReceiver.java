/*
 * Sorts the device's active network into a coarse connection category and records it whenever
 * connectivity changes. The static getConnectionType maps a NetworkInfo to the enum in a fixed
 * order: not connected, then Wi-Fi, then non-mobile, then the mobile subtype. onReceive fetches
 * the active network from the system ConnectivityManager on each connectivity broadcast, passes it
 * through that mapping and stores the result in connectionType.
 */
package org.prirerel.smartmapsoffline.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class ConnectivityReceiver extends BroadcastReceiver {
    public enum ConnectionType {
        UNKNOWN,
        OFFLINE,
        WIFI,
        MOBILE_2G,
        MOBILE_3G,
        MOBILE_4G,
        MOBILE_UNKNOWN,
    }

    /**
     * Category from the most recent connectivity broadcast; null until the first one arrives.
     */
    private ConnectionType connectionType;

    /**
     * The checks run in order, so a mobile subtype is only looked at once the network is connected
     * and of mobile type. For example, a connected mobile network with subtype LTE passes the
     * first three checks and yields MOBILE_4G, and any subtype not listed in the switch yields
     * MOBILE_UNKNOWN.
     */
    public static ConnectionType getConnectionType(NetworkInfo networkInfo) {
        // No active network (null) counts the same as a disconnected one.
        if (networkInfo == null || !networkInfo.isConnected()) {
            return ConnectionType.OFFLINE;
        }

        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return ConnectionType.WIFI;
        }

        // Connected transports other than Wi-Fi and mobile are reported as UNKNOWN instead of
        // being given a speed class.
        if (networkInfo.getType() != ConnectivityManager.TYPE_MOBILE) {
            return ConnectionType.UNKNOWN;
        }

        // Check network type for BroadcastReceiver in case of mobile network
        switch (networkInfo.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_1xRTT: // ~ 50-100 kbps
            case TelephonyManager.NETWORK_TYPE_CDMA: // ~ 14-64 kbps
            case TelephonyManager.NETWORK_TYPE_EDGE: // ~ 50-100 kbps
            case TelephonyManager.NETWORK_TYPE_GPRS: // ~ 100 kbps
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return ConnectionType.MOBILE_2G;
            case TelephonyManager.NETWORK_TYPE_EVDO_0: // ~ 400-1000 kbps
            case TelephonyManager.NETWORK_TYPE_EVDO_A: // ~ 600-1400 kbps
            case TelephonyManager.NETWORK_TYPE_HSDPA: // ~ 2-14 Mbps
            case TelephonyManager.NETWORK_TYPE_HSPA: // ~ 700-1700 kbps
            case TelephonyManager.NETWORK_TYPE_HSUPA: // ~ 1-23 Mbps
            case TelephonyManager.NETWORK_TYPE_UMTS: // ~ 400-7000 kbps
            case TelephonyManager.NETWORK_TYPE_EHRPD: // ~ 1-2 Mbps
            case TelephonyManager.NETWORK_TYPE_EVDO_B: // ~ 5 Mbps
            case TelephonyManager.NETWORK_TYPE_HSPAP: // ~ 10-20 Mbps
                return ConnectionType.MOBILE_3G;
            case TelephonyManager.NETWORK_TYPE_LTE: // ~ 10+ Mbps
                return ConnectionType.MOBILE_4G;
            default:
                return ConnectionType.MOBILE_UNKNOWN;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored, so the previously stored category stays in place.
        if(ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo returns null when there is no default network, and
            // getConnectionType turns that into OFFLINE.
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            connectionType = getConnectionType(networkInfo);
        }
    }
}
