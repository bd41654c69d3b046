/*
 * Reads the host package name and sorts the active network connection into one of three codes.
 */
package com.tencent.ads.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class SystemUtil {
    public static final int NETWORK_NONE = 0;
    public static final int NETWORK_WIFI = 1;
    public static final int NETWORK_MOBILE = 2;

    /** Package name of the host app, null before Utils.initParams. */
    public static String getAppPackageName() {
        return Utils.CONTEXT == null ? null : Utils.CONTEXT.getPackageName();
    }

    /** NETWORK_NONE, NETWORK_WIFI (also ethernet) or NETWORK_MOBILE. */
    public static int getNetworkStatus(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            // Each of these counts as none: no connectivity service, no active network, or a
            // network that is not yet connected.
            if (info == null || !info.isConnected()) {
                return NETWORK_NONE;
            }
            int type = info.getType();
            return type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET
                    ? NETWORK_WIFI : NETWORK_MOBILE;
        } catch (Exception e) {
            return NETWORK_NONE;
        }
    }
}
