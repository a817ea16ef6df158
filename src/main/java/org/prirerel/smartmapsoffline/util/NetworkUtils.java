/*
 * Answers two connectivity questions from ConnectivityManager: whether any network is up or coming
 * up, and whether Wi-Fi is up while some network is active.
 */
package org.prirerel.smartmapsoffline.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
    /**
     * These are mutable statics; NETWORK_UNKNOWN has no initializer and so holds 0.
     */
    public static int NETWORK_UNKNOWN;
    public static int TYPE_MOBILE = 2;
    public static int TYPE_WIFI = 1;
    public static boolean hasNetworkConnection(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null)
        {
            return false;
        }
        NetworkInfo[] info = manager.getAllNetworkInfo();
        if (info != null) {
            for (int i = 0; i < info.length; i++) {
                // CONNECTING counts too, so true can come back before a link is usable.
                if (info[i].getState() == NetworkInfo.State.CONNECTED || info[i].getState() == NetworkInfo.State.CONNECTING) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
        // Both checks must pass: an active network that is connected or connecting, and the Wi-Fi
        // network itself connected or connecting.
        if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
            NetworkInfo wifiNetwork = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiNetwork != null && wifiNetwork.isConnectedOrConnecting()) {
                return true;
            }
        }
        return false;
    }

}
