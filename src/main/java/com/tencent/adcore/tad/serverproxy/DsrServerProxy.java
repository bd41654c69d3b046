/*
 * recognize builds the request URL from serverUrl and the record's sample rate, sends the PCM in
 * one POST, reads the whole response into memory and parses it into DsrResult objects. serverUrl
 * is shared static state, and recognize throws an IOException until setServerUrl has given it a
 * value.
 */
package com.tencent.adcore.tad.serverproxy;

import com.tencent.adcore.utility.audio.RecordResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Client of the speech recognition server: POSTs raw 16-bit PCM to the server URL (with ?rate=) and
 * reads back {"results":[{"text":..,"confidence":..}]}.
 */
public class DsrServerProxy {
    public static class DsrResult {
        public final String text;
        public final double confidence;

        public DsrResult(String text, double confidence) {
            this.text = text;
            this.confidence = confidence;
        }
    }

    /**
     * Volatile so that a URL set on one thread is visible to the threads that call recognize.
     */
    private static volatile String serverUrl;

    public static void setServerUrl(String url) {
        serverUrl = url;
    }

    public static String getServerUrl() {
        return serverUrl;
    }

    /** Blocking; call off the UI thread. */
    public static ArrayList<DsrResult> recognize(RecordResult record, byte[] pcm) throws IOException, JSONException {
        // Read once into a local, so a concurrent setServerUrl cannot change the URL partway
        // through a request.
        String base = serverUrl;
        if (base == null) {
            throw new IOException("no recognition server set");
        }
        HttpURLConnection c = (HttpURLConnection) new URL(base + (base.contains("?") ? "&" : "?")
                + "rate=" + record.sampleRate).openConnection();
        try {
            c.setConnectTimeout(10000);
            c.setReadTimeout(15000);
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "audio/L16; rate=" + record.sampleRate + "; channels=1");
            try (OutputStream out = c.getOutputStream()) {
                out.write(pcm);
            }
            // Any status other than 200 fails with the code in the message, and the body is never
            // read.
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + c.getResponseCode());
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[4096];
                // InputStream.read blocks for at least one byte or returns -1, so the loop stops
                // only at end of stream.
                for (int n; (n = in.read(buf)) > 0; ) {
                    body.write(buf, 0, n);
                }
            }
            // A missing or non-array results key gives an empty list; malformed JSON throws
            // JSONException.
            JSONArray arr = new JSONObject(body.toString("UTF-8")).optJSONArray("results");
            ArrayList<DsrResult> list = new ArrayList<>();
            for (int i = 0; arr != null && i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                // A missing text gives an empty string, and a missing confidence gives 0.
                list.add(new DsrResult(o.optString("text"), o.optDouble("confidence", 0)));
            }
            return list;
        } finally {
            // Runs on every path, including the thrown errors.
            c.disconnect();
        }
    }
}
