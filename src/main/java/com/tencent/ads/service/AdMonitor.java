/*
 * Collects one request's monitoring values, then flattens them in toParams into an ordered string
 * map that AdReporter sends with the kinds "monitor" and "report". reset sets every field back to
 * its start value so the same object can serve the next request. The overlay id also drives the
 * dsr counters held in the inherited dsrReport. reset and toParams hold the monitor's lock, while
 * the setters and getters do not.
 */
package com.tencent.ads.service;

import com.tencent.ads.view.ErrorCode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Per-request monitoring data, sent by AdReporter.pingMonitor and AdReporter.report. */
public class AdMonitor extends ReportHolder {
    public OverlayInfo overlayInfo = new OverlayInfo();
    public int trueView;
    /**
     * Starts at -1 and goes back to -1 on reset, so a report shows -1 until code sets it.
     */
    public int trueViewSkipped = -1;

    private String requestId, tpid, soid, stage, code, oid, overlayAdId;
    private boolean hasCache, noAd, offlineCPD;
    private long loadTime, startTime, responseTime;
    private int adType;
    private Map<String, String> requestInfoMap;
    private ErrorCode errorCode;
    /**
     * Final and live: AdReporter appends each sent report URL to it, and reset empties it in
     * place, so callers holding the list see the change.
     */
    private final List<String> reportList = new ArrayList<>();

    public static class OverlayInfo {
        public int overlayType;
        public int overlayRatio;
    }

    public synchronized void reset() {
        overlayInfo = new OverlayInfo();
        // dsrReport comes from ReportHolder; nulling it means the next setOverlayAdId starts fresh
        // counters.
        dsrReport = null;
        trueView = 0;
        trueViewSkipped = -1;
        requestId = tpid = soid = stage = code = oid = overlayAdId = null;
        hasCache = noAd = offlineCPD = false;
        loadTime = startTime = responseTime = 0;
        adType = 0;
        requestInfoMap = null;
        errorCode = null;
        reportList.clear();
    }

    public void setHasCache(boolean hasCache) { this.hasCache = hasCache; }
    public void setRequestId(String requestId) { this.requestId = requestId; }
    public String getRequestId() { return requestId; }
    public void setLoadTime(long loadTime) { this.loadTime = loadTime; }
    public void setRequestInfoMap(Map<String, String> map) { requestInfoMap = map; }
    public void setAdType(int adType, boolean isOfflineCPD) { this.adType = adType; offlineCPD = isOfflineCPD; }
    public void setTpid(String tpid) { this.tpid = tpid; }
    public String getTpid() { return tpid; }
    public void setSoid(String soid) { this.soid = soid; }
    public String getSoid() { return soid; }
    public void setStartTime(long startTime) { this.startTime = startTime; }
    public long getStartTime() { return startTime; }
    public void setStage(String stage) { this.stage = stage; }
    public String getStage() { return stage; }
    public void setCode(String code) { this.code = code; }
    public String getCode() { return code; }
    public void setResponseTime(long responseTime) { this.responseTime = responseTime; }
    public long getResponseTime() { return responseTime; }
    public void setOid(String oid) { this.oid = oid; }
    public String getOid() { return oid; }
    public void setErrorCode(ErrorCode errorCode) { this.errorCode = errorCode; }
    public ErrorCode getErrorCode() { return errorCode; }
    public void setNoAd(boolean noAd) { this.noAd = noAd; }

    /** Report kinds queued on this monitor, e.g. by the app before the monitor ping. */
    public List<String> getReportList() { return reportList; }

    /** Also starts the dsr counters for that overlay ad. */
    public void setOverlayAdId(String adId) {
        overlayAdId = adId;
        // Counters survive only a repeat of the same non-null id: "a" then "a" keeps them, while
        // "a" then "b", or any null id, starts a new DsrReport.
        if (dsrReport == null || adId == null || !adId.equals(dsrReport.adId)) {
            dsrReport = new DsrReport(adId);
        }
    }

    synchronized Map<String, String> toParams() {
        Map<String, String> p = new LinkedHashMap<>();
        p.put("requestid", requestId);
        p.put("adtype", String.valueOf(adType));
        p.put("offlinecpd", offlineCPD ? "1" : "0");
        p.put("hascache", hasCache ? "1" : "0");
        p.put("noad", noAd ? "1" : "0");
        p.put("tpid", tpid);
        p.put("soid", soid);
        p.put("oid", oid);
        p.put("stage", stage);
        p.put("code", code);
        // Null values stay in the map; AdReporter.pingServer skips them when building the URL.
        p.put("errorcode", errorCode == null ? null : String.valueOf(errorCode.getCode()));
        p.put("loadtime", String.valueOf(loadTime));
        p.put("starttime", String.valueOf(startTime));
        p.put("resptime", String.valueOf(responseTime));
        p.put("trueview", String.valueOf(trueView));
        p.put("tvskipped", String.valueOf(trueViewSkipped));
        p.put("ovid", overlayAdId);
        p.put("ovtype", String.valueOf(overlayInfo.overlayType));
        p.put("ovratio", String.valueOf(overlayInfo.overlayRatio));
        // The two dsr keys are left out while dsrReport is null, as after reset.
        if (dsrReport != null) {
            p.put("dsrpress", String.valueOf(dsrReport.longPressCount));
            p.put("dsrsucc", String.valueOf(dsrReport.successCount));
        }
        // Sends only the count of queued reports, not their contents.
        p.put("reports", String.valueOf(reportList.size()));
        if (requestInfoMap != null) {
            for (Map.Entry<String, String> e : requestInfoMap.entrySet()) {
                // Cannot override the keys above, except that putIfAbsent also fills a key whose
                // value is null, e.g. a null tpid takes the map's "tpid" value.
                p.putIfAbsent(e.getKey(), e.getValue());
            }
        }
        return p;
    }
}
