/*
 * Sends ad reports as fire-and-forget HTTP GETs: report items from an ad response, click pings,
 * and server reports built from a kind name and a parameter map. ping and pingDue pick the due
 * report items of one ad and route them through send, which marks each item reported under a class
 * lock before queueing its URL. pingServer turns a map into a "/report" query, and pingUrl does
 * the network work on the shared executor. buildRequestParams and getReplaceParams only build maps
 * for other callers.
 */
package com.tencent.ads.service;

import com.tencent.adcore.utility.AdLog;
import com.tencent.adcore.utility.ThreadPools;
import com.tencent.ads.data.AdItem;
import com.tencent.ads.data.ReportClickItem;
import com.tencent.ads.data.ReportItem;
import com.tencent.ads.utility.RequestUrlHelper;
import com.tencent.ads.view.AdRequest;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * All reports and pings: HTTP GETs on the pool executor, errors logged and swallowed. Pings
 * without a URL of their own go to the server: getServerUrl() + "/report?kind=NAME&...".
 */
public class AdReporter {
    static final String TAG = "AdReporter";

    /** Sends the due, enabled and not yet reported report items of item adIndex of the request's response. */
    public static void ping(AdRequest request, int adIndex, int position, boolean delay, boolean isEnd) {
        if (request == null || request.getAdResponse() == null) {
            return;
        }
        AdItem[] items = request.getAdResponse().getAdItems();
        // Out-of-range or null entries end the call quietly, e.g. adIndex 3 when there are only 3
        // items.
        if (items == null || adIndex < 0 || adIndex >= items.length || items[adIndex] == null) {
            return;
        }
        AdItem item = items[adIndex];
        pingDue(request, item.getReportItem(), position, isEnd);
        pingDue(request, item.getAnchorReportItem(), position, isEnd);
        ReportItem[] exposures = item.getExposureReportItems();
        if (exposures != null) {
            for (ReportItem r : exposures) {
                pingDue(request, r, position, isEnd);
            }
        }
    }

    private static void pingDue(AdRequest request, ReportItem item, int position, boolean isEnd) {
        // Example: an item with time 5 is due at position 5 or later, or at any position when
        // isEnd is true; at position 3 it waits for a later call.
        if (item != null && (position >= item.getTime() || isEnd) && send(item)) {
            AdMonitor monitor = request.getAdMonitor();
            if (monitor != null) {
                // Records the URL only when send actually fired, so the monitor's count matches
                // the pings sent.
                monitor.getReportList().add(item.getUrl());
            }
        }
    }

    /** Sends an enabled, not yet reported item once and marks it reported. */
    private static synchronized boolean send(ReportItem item) {
        if (item == null || !item.isEnabled() || item.isReported()) {
            return false;
        }
        // Marking before the network call, inside the lock, means concurrent ping calls send an
        // item at most once; a failed request still leaves it marked.
        item.setReported(true);
        pingUrl(item.getUrl());
        return true;
    }

    public static void reportApi(ReportItem item) {
        // The boolean result is dropped, so a disabled or already reported item is skipped
        // silently.
        send(item);
    }

    public static void reportSdk(ReportItem item) {
        send(item);
    }

    /** Click pings go out on every click, for each enabled item. */
    public static void pingClickItems(ReportClickItem[] items) {
        if (items == null) {
            return;
        }
        for (ReportClickItem item : items) {
            if (item != null && item.isEnabled()) {
                pingUrl(item.getUrl());
            }
        }
    }

    public static void pingMonitor(AdMonitor monitor) {
        if (monitor != null) {
            // Same parameters as report; only the kind differs.
            pingServer("monitor", monitor.toParams());
        }
    }

    public static void report(AdMonitor monitor) {
        if (monitor != null) {
            pingServer("report", monitor.toParams());
        }
    }

    public static void reportEvent(String oid, String code) {
        pingServer("event", params("oid", oid, "code", code));
    }

    public static void pingMind(String oid, String code) {
        pingServer("mind", params("oid", oid, "code", code));
    }

    public static void reportDsr(String adId, String code) {
        pingServer("dsr", params("adid", adId, "code", code));
    }

    public static void reportError(String msg) {
        pingServer("error", params("msg", msg));
    }

    /** Request parameters of an ad request; the map is mutable. withInfo adds the request info map. */
    public static Map<String, String> buildRequestParams(AdRequest request, boolean withInfo) {
        Map<String, String> p = new LinkedHashMap<>();
        if (request == null) {
            return p;
        }
        p.put("vid", request.getVid());
        p.put("cid", request.getCid());
        p.put("adtype", String.valueOf(request.getAdType()));
        p.put("live", String.valueOf(request.getLive()));
        p.put("pu", String.valueOf(request.getPu()));
        p.put("guid", request.getGuid());
        p.put("requestid", request.getRequestId());
        p.put("uin", request.getUin());
        p.put("fmt", request.getFmt());
        p.put("sdtfrom", request.getSdtfrom());
        p.put("platform", request.getPlatform());
        p.put("playmode", request.getPlayModeStr());
        p.put("videodura", String.valueOf(request.getVideoDura()));
        p.put("cache", request.isCached() ? "1" : "0");
        // Falls back to MidProvider when the request carries no mid.
        p.put("mid", request.getMid() != null ? request.getMid() : MidProvider.getInstance().getMid());
        p.put("adaptor", String.valueOf(AdConfig.getInstance().getAdaptor()));
        if (withInfo && request.getRequestInfoMap() != null) {
            for (Map.Entry<String, String> e : request.getRequestInfoMap().entrySet()) {
                // putIfAbsent lets the info map fill only keys that are absent or still null, so
                // it never overrides a non-null built-in value.
                p.putIfAbsent(e.getKey(), e.getValue());
            }
        }
        // Null values are dropped last, so no key in the returned map has a null value.
        p.values().removeIf(v -> v == null);
        return p;
    }

    /** Macro values for click URLs: INDEX, VID, OID, ADID, REQUESTID, TIMESTAMP. */
    public static Map<String, String> getReplaceParams(AdResponse response, int index) {
        Map<String, String> p = new HashMap<>();
        p.put("INDEX", String.valueOf(index));
        p.put("TIMESTAMP", String.valueOf(System.currentTimeMillis()));
        if (response == null) {
            return p;
        }
        if (response.getVid() != null) {
            p.put("VID", response.getVid());
        }
        if (response.getAdRequest() != null && response.getAdRequest().getRequestId() != null) {
            p.put("REQUESTID", response.getAdRequest().getRequestId());
        }
        AdItem[] items = response.getAdItems();
        if (items != null) {
            for (AdItem item : items) {
                // The first item whose index matches supplies OID and ADID; without a match both
                // keys are missing.
                if (item != null && item.getIndex() == index) {
                    p.put("OID", String.valueOf(item.getOid()));
                    if (item.getAdId() != null) {
                        p.put("ADID", item.getAdId());
                    }
                    break;
                }
            }
        }
        return p;
    }

    private static Map<String, String> params(String... kv) {
        Map<String, String> p = new LinkedHashMap<>();
        // Reads key/value pairs; an odd trailing key is ignored, e.g. params("a","1","b") gives
        // {a=1}.
        for (int i = 0; i + 1 < kv.length; i += 2) {
            p.put(kv[i], kv[i + 1]);
        }
        return p;
    }

    private static void pingServer(String kind, Map<String, String> params) {
        String base = RequestUrlHelper.getServerUrl();
        if (base == null) {
            AdLog.warn(TAG, "no server url, dropped report " + kind);
            return;
        }
        StringBuilder sb = new StringBuilder(base).append("/report?kind=").append(kind);
        for (Map.Entry<String, String> e : params.entrySet()) {
            // Example: kind "event" with oid "7" and a null code builds base +
            // "/report?kind=event&oid=7".
            if (e.getValue() != null) {
                sb.append('&').append(encode(e.getKey())).append('=').append(encode(e.getValue()));
            }
        }
        pingUrl(sb.toString());
    }

    static String encode(String s) {
        try {
            // Any exception, including one from a null input, returns the input unchanged.
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /** GET of the URL on the pool executor. */
    public static void pingUrl(final String url) {
        // Returns before touching the executor, so nothing is queued for a null or empty URL.
        if (url == null || url.isEmpty()) {
            return;
        }
        ThreadPools.getInstance().getExecutor().execute(() -> {
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(10000);
                c.setReadTimeout(10000);
                int status = c.getResponseCode();
                // getErrorStream may return null, which try-with-resources accepts without closing
                // anything, and the loop guard covers it; reading the body to the end lets the
                // underlying connection be reused.
                try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
                    byte[] buf = new byte[1024];
                    while (in != null && in.read(buf) != -1) {
                        // drain
                    }
                }
                AdLog.debug(TAG, "ping " + status + ": " + url);
            } catch (Exception e) {
                // Failures are only logged; callers are never told, and send has already marked
                // the item reported.
                AdLog.warn(TAG, "ping failed: " + url + " " + e);
            } finally {
                if (c != null) {
                    c.disconnect();
                }
            }
        });
    }
}
