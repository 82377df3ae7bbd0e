/*
 * Asks ConnectivityManager for the active network and reduces it to its ConnectivityManager type
 * code or the -1 marker; isNetworkAvailable turns that into a yes or no.
 */
package com.bralevo.installer.app.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    public static final int TYPE_NOT_CONNECTED = -1;

    /**
     * @return the type of the connected active network (ConnectivityManager.TYPE_*), or
     * TYPE_NOT_CONNECTED
     */
    public static int getConnectivityStatus(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network at all (null) and one that exists but is not connected both fall
        // through to TYPE_NOT_CONNECTED.
        if (info != null && info.isConnected()) {
            return info.getType();
        }
        return TYPE_NOT_CONNECTED;
    }

    public static boolean isNetworkAvailable(Context context) {
        return getConnectivityStatus(context) != TYPE_NOT_CONNECTED;
    }
}
