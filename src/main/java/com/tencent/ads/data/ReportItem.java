package com.tencent.ads.data;

import org.json.JSONArray;
import org.json.JSONObject;

/** A ping URL due at a time (seconds). Disabled items must not be sent; reported ones are sent. */
public class ReportItem {
    private final String url;
    private final int time;
    private volatile boolean enabled = true;
    private volatile boolean reported;

    public ReportItem(String url, int time) {
        this.url = url;
        this.time = time;
    }

    /** {"url":..,"time":seconds} */
    public ReportItem(JSONObject o) {
        this(o.optString("url", null), o.optInt("time"));
    }

    public String getUrl() {
        return url;
    }

    public int getTime() {
        return time;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isReported() {
        return reported;
    }

    public void setReported(boolean reported) {
        this.reported = reported;
    }

    /** Array of report objects; a ReportClickItem[] when click is true; null for a null array. */
    static ReportItem[] parse(JSONArray a, boolean click) {
        if (a == null) {
            return null;
        }
        ReportItem[] items = click ? new ReportClickItem[a.length()] : new ReportItem[a.length()];
        for (int i = 0; i < items.length; i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null) {
                o = new JSONObject();
            }
            items[i] = click ? new ReportClickItem(o) : new ReportItem(o);
        }
        return items;
    }
}
