/*
 * Keeps the ad server's base address in a volatile static and builds request URLs from it.
 */
package com.tencent.ads.utility;

/** Address of the ad server. */
public class RequestUrlHelper {
    private static volatile String serverUrl = "http://127.0.0.1";

    public static void setServerUrl(String base) {
        while (base != null && base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        serverUrl = base;
    }

    public static String getServerUrl() {
        return serverUrl;
    }

    public static String getUrl(int adType) {
        return serverUrl + "/ad?adtype=" + adType;
    }
}
