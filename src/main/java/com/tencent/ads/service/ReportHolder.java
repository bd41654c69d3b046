package com.tencent.ads.service;

import java.util.ArrayList;
import java.util.List;

/** Holds report state shared with views; dsrReport is null until an overlay ad is shown. */
public class ReportHolder {
    public DsrReport dsrReport;

    /** Voice-recognition (dsr) counters of one overlay ad. */
    public static class DsrReport {
        public String adId;
        public int longPressCount;
        public long authorizeTime;
        public int successCount;
        public DsrReportItem currentItem;
        public final List<DsrReportItem> items = new ArrayList<>();

        public DsrReport(String adId) {
            this.adId = adId;
        }

        /** Starts a new recording item at the given play position (ms). */
        public void startItem(int position) {
            currentItem = new DsrReportItem(position);
            items.add(currentItem);
        }
    }

    /** One recording: times in ms, endReason 1 = finished by the user, result 1 = success. */
    public static class DsrReportItem {
        public final int position;
        public long recordTime;
        public long recognizeTime;
        public int endReason;
        public int result;

        public DsrReportItem(int position) {
            this.position = position;
        }
    }
}
