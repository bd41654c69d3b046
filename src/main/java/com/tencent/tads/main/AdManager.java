package com.tencent.tads.main;

import com.tencent.ads.service.AdReporter;

/** Entry to library-wide helpers. */
public class AdManager {
    private static final AdUtil AD_UTIL = new AdUtil();

    public static AdUtil getAdUtil() {
        return AD_UTIL;
    }

    public static class AdUtil {
        /** Reports an event (e.g. 902 secret screen shown, 905 switch opened) for the given id. */
        public void addReportItem(int id, int event) {
            AdReporter.reportEvent(String.valueOf(id), String.valueOf(event));
        }
    }
}
