/*
 * Fills "__KEY__" placeholders in a click URL from a parameter map and then from the request id,
 * optionally URL-encoding each value.
 */
package com.tencent.ads.network;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;

/** Macros are "__KEY__" (the param key upper-cased); "__REQUESTID__" takes the request id. */
public class ClickUrlBuilder {

    public static String build(String url, Map<String, String> params, boolean encode, String requestId) {
        if (url == null) {
            return null;
        }
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                // Example: "x?v=__VID__" with {vid: "a b"} and encode true gives "x?v=a+b";
                // Locale.US keeps upper-casing independent of the device language.
                url = url.replace("__" + e.getKey().toUpperCase(Locale.US) + "__", value(e.getValue(), encode));
            }
        }
        // Runs after the map, so a map entry with key "requestid" fills the macro first and
        // requestId only fills what is left.
        return url.replace("__REQUESTID__", value(requestId, encode));
    }

    private static String value(String v, boolean encode) {
        // A null value removes the macro, leaving "".
        if (v == null) {
            return "";
        }
        try {
            return encode ? URLEncoder.encode(v, "UTF-8") : v;
        } catch (UnsupportedEncodingException e) {
            return v;
        }
    }
}
