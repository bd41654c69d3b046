package com.tencent.ads.data;

import org.json.JSONObject;

/** A third-party ping sent on click. */
public class ReportClickItem extends ReportItem {
    public ReportClickItem(String url, int time) {
        super(url, time);
    }

    public ReportClickItem(JSONObject o) {
        super(o);
    }
}
