/*
 * Reads a creative's id, video URL and its two report-item lists from one JSON object, parsing
 * both lists as plain, non-click report items.
 */
package com.tencent.ads.data;

import org.json.JSONObject;

/** {"creativeId":..,"videoUrl":..,"api":[reports],"sdk":[reports]} */
public class CreativeItem {
    private final String creativeId;
    private final String videoUrl;
    private final ReportItem[] apiReportItems;
    private final ReportItem[] sdkReportItems;

    public CreativeItem(JSONObject o) {
        creativeId = o.optString("creativeId");
        videoUrl = o.optString("videoUrl", null);
        // ReportItem.parse returns null for an absent array, so either report getter may return
        // null.
        apiReportItems = ReportItem.parse(o.optJSONArray("api"), false);
        sdkReportItems = ReportItem.parse(o.optJSONArray("sdk"), false);
    }

    /**
     * Returns the same value as getCreativeId.
     */
    public String getId() {
        return creativeId;
    }

    public String getCreativeId() {
        return creativeId;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public ReportItem[] getApiReportItems() {
        return apiReportItems;
    }

    public ReportItem[] getSdkReportItems() {
        return sdkReportItems;
    }
}
