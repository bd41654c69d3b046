/*
 * Fetches server-side values for a set of parameter keys in one blocking HTTP GET and turns the
 * JSON answer into a list of key and values pairs. The constructor only stores the request and the
 * joined key string. Each call to query builds the URL from RequestUrlHelper's server URL, the
 * keys, and the request's vid and request id, then reads the whole body and parses it into
 * ParamValue holders.
 */
package com.tencent.ads.data;

import com.tencent.ads.utility.RequestUrlHelper;
import com.tencent.ads.view.AdRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Asks the server for parameter values: GET {server}/param?keys=a|b&vid=..&requestid=..,
 * answer {"params":[{"key":"a","values":["..."]}]}. Blocking; call off the UI thread.
 */
public class AdParamQuery {

    public static class ParamValue {
        private final String key;
        private final List<String> values;

        public ParamValue(String key, List<String> values) {
            this.key = key;
            this.values = values;
        }

        public String getKey() {
            return key;
        }

        public List<String> getValues() {
            return values;
        }
    }

    private final AdRequest request;
    private final String keys;

    /** keys: joined with '|'. */
    public AdParamQuery(AdRequest request, String keys) {
        this.request = request;
        this.keys = keys;
    }

    /**
     * An HTTP error status makes getInputStream throw, so it surfaces as an IOException rather
     * than an empty result; malformed JSON surfaces as a JSONException.
     */
    public ArrayList<ParamValue> query() throws IOException, JSONException {
        String url = RequestUrlHelper.getServerUrl() + "/param?keys=" + enc(keys) + "&vid=" + enc(request.getVid())
                + "&requestid=" + enc(request.getRequestId());
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = conn.getInputStream()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        } finally {
            // Runs whether reading succeeded or failed, so the connection is released on every
            // path.
            conn.disconnect();
        }
        ArrayList<ParamValue> result = new ArrayList<ParamValue>();
        // A body without "params" yields an empty list, and an entry without "values" yields an
        // empty values list; a missing "key" becomes "".
        JSONArray params = new JSONObject(out.toString("UTF-8")).optJSONArray("params");
        for (int i = 0; params != null && i < params.length(); i++) {
            JSONObject p = params.getJSONObject(i);
            JSONArray v = p.optJSONArray("values");
            List<String> values = new ArrayList<String>();
            for (int j = 0; v != null && j < v.length(); j++) {
                values.add(v.optString(j));
            }
            result.add(new ParamValue(p.optString("key"), values));
        }
        return result;
    }

    /**
     * Null turns into an empty parameter value, so a request without a vid still builds a URL like
     * ".../param?keys=a%7Cb&vid=&requestid=...".
     */
    private static String enc(String s) throws IOException {
        return s == null ? "" : URLEncoder.encode(s, "UTF-8");
    }
}
