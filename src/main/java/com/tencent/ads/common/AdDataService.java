/*
 * Sends ad requests as HTTP GETs on the shared pool and delivers results on the main looper.
 * execute posts onRequestStart, then a worker builds the URL, reads the body, records the response
 * time and parses the JSON into a VideoInfo. The handler then hears onRequestFinish or
 * onRequestFailed, followed by the request's observer. The aborted set is the only shared state:
 * each posted callback checks it when it runs, so an abort silences queued callbacks while the
 * network work still completes.
 */
package com.tencent.ads.common;

import android.os.Handler;
import android.os.Looper;

import com.tencent.adcore.utility.AdLog;
import com.tencent.adcore.utility.ThreadPools;
import com.tencent.ads.common.dataservice.lives.LivesRequest;
import com.tencent.ads.common.dataservice.lives.LivesRequestHandler;
import com.tencent.ads.common.dataservice.lives.LivesRequestObserver;
import com.tencent.ads.common.dataservice.lives.LivesResponse;
import com.tencent.ads.common.dataservice.lives.impl.LivesResponseImpl;
import com.tencent.ads.data.VideoInfo;
import com.tencent.ads.service.AdMonitor;
import com.tencent.ads.view.ErrorCode;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Runs ad requests: a GET of the request URL plus its url-encoded params on the pool executor.
 * Every handler callback is posted to the main looper; an aborted request reports nothing.
 */
public class AdDataService {
    private static final String TAG = "AdDataService";
    private static final AdDataService INSTANCE = new AdDataService();

    /**
     * Weak keys let an aborted request leave the set once nothing else references it. The
     * synchronized wrapper covers adds from callers and reads on the main thread.
     */
    private final Set<LivesRequest> aborted = Collections.synchronizedSet(
            Collections.newSetFromMap(new WeakHashMap<LivesRequest, Boolean>()));

    public static AdDataService getInstance() {
        return INSTANCE;
    }

    public void execute(final LivesRequest request, final LivesRequestHandler handler) {
        // Clearing an earlier abort lets the same request object be executed again.
        aborted.remove(request);
        // The start callback is posted before the worker is submitted, so it is queued ahead of
        // any finish or failure the worker posts.
        post(request, () -> handler.onRequestStart(request));
        ThreadPools.getInstance().getExecutor().execute(() -> run(request, handler));
    }

    /** Marks the request aborted; nothing more is reported for it. */
    public void abort(LivesRequest request, LivesRequestHandler handler, boolean interrupt) {
        if (request != null) {
            aborted.add(request);
        }
    }

    private void run(LivesRequest request, LivesRequestHandler handler) {
        long start = System.currentTimeMillis();
        String body;
        try {
            body = get(buildUrl(request));
        } catch (Exception e) {
            AdLog.warn(TAG, "request failed: " + e);
            fail(request, handler, new ErrorCode(102, "network error: " + e.getMessage()));
            return;
        }
        // A response time is recorded only once a body has been fetched, measured from the start
        // of run, so fetch failures leave the monitor untouched.
        AdMonitor monitor = request.getAdMonitor();
        if (monitor != null) {
            monitor.setResponseTime(System.currentTimeMillis() - start);
        }
        VideoInfo info;
        try {
            JSONObject json = new JSONObject(body);
            // A missing "code" counts as 0, which is success. For example, {"code":5,"msg":"x"}
            // fails with ErrorCode 5 and message "x".
            int code = json.optInt("code", 0);
            if (code != 0) {
                fail(request, handler, new ErrorCode(code, json.optString("msg")));
                return;
            }
            info = new VideoInfo(json);
        } catch (Exception e) {
            // Bad JSON and any exception while building the VideoInfo both map to code 103. Fetch
            // errors, including a status other than 200, map to 102.
            AdLog.warn(TAG, "parse failed: " + e);
            fail(request, handler, new ErrorCode(103, "parse error"));
            return;
        }
        final LivesResponse response = new LivesResponseImpl(info, null);
        post(request, () -> {
            handler.onRequestFinish(request, response);
            notifyObserver(request, response);
        });
    }

    private void fail(LivesRequest request, LivesRequestHandler handler, ErrorCode errorCode) {
        final LivesResponse response = new LivesResponseImpl(null, errorCode);
        post(request, () -> {
            handler.onRequestFailed(request, response);
            notifyObserver(request, response);
        });
    }

    private static void notifyObserver(LivesRequest request, LivesResponse response) {
        LivesRequestObserver observer = request.getObserver();
        if (observer != null) {
            observer.onRequestDone(request, response);
        }
    }

    private void post(final LivesRequest request, final Runnable r) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!aborted.contains(request)) {
                r.run();
            }
        });
    }

    private static String buildUrl(LivesRequest request) throws Exception {
        StringBuilder sb = new StringBuilder(request.getUrl());
        Map<String, String> params = request.getParams();
        if (params != null) {
            char sep = sb.indexOf("?") < 0 ? '?' : '&';
            for (Map.Entry<String, String> e : params.entrySet()) {
                // An entry with a null key or value is left out rather than failing the request.
                if (e.getKey() != null && e.getValue() != null) {
                    sb.append(sep).append(URLEncoder.encode(e.getKey(), "UTF-8"))
                            .append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
                    sep = '&';
                }
            }
        }
        return sb.toString();
    }

    private static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            // Any status other than 200 is thrown as an IOException, so run reports it as error
            // 102 with the status in the message.
            int status = c.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new java.io.IOException("HTTP " + status);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) != -1; ) {
                    out.write(buf, 0, n);
                }
            }
            return out.toString("UTF-8");
        } finally {
            c.disconnect();
        }
    }
}
