/*
 * Parses one ad object once, in the constructor, into mostly final fields that the getters return
 * as stored. Missing scalar keys fall back to org.json defaults (0, false, empty string), missing
 * URL-like strings and sub-objects to null, while creatives, exposure and clicks become arrays.
 * Only index, duration and anchorReportItem can change after parsing, through their setters.
 */
package com.tencent.ads.data;

import com.tencent.adcore.data.AdShareInfo;

import org.json.JSONArray;
import org.json.JSONObject;

/** One ad of a response. JSON keys are the getter names without get/is, plus the sub-objects below. */
public class AdItem {
    private final String adId;
    private final long oid;
    private final String type;
    private final int orderSource;
    private int index;
    private int duration;
    private final String videoUrl;
    private final String richMediaUrl;
    private final boolean richMediaSkip;
    private final boolean clickable;
    private final String clickUrl;
    private final String canvasHorizontalUrl;
    private final String canvasVerticalUrl;
    private final String openAppScheme;
    private final String openAppPackage;
    private final String openAppName;
    private final String openBySystem;
    private final String nativeUrl;
    private final boolean useSafeInterface;
    private final boolean trueViewAllowed;
    private final String params;
    private final String linkageParams;
    private final CreativeItem[] creativeItems;
    private final ReportItem reportItem;
    private final ReportItem[] exposureReportItems;
    private final ReportClickItem[] reportClickItems;
    private ReportItem anchorReportItem;
    private final DsrInfo overlayItem;
    private final LinkageInfo linkageInfo;
    private final AppInfoItem appInfo;

    /** Sub-objects: "creatives", "report", "exposure", "clicks", "overlay", "linkage", "appInfo". */
    public AdItem(JSONObject o) {
        // optString with no fallback gives "" for a missing key, so adId and type are never null.
        // The keys below that pass null as the fallback stay null when absent.
        adId = o.optString("adId");
        oid = o.optLong("oid");
        type = o.optString("type");
        orderSource = o.optInt("orderSource");
        index = o.optInt("index");
        duration = o.optInt("duration");
        videoUrl = o.optString("videoUrl", null);
        richMediaUrl = o.optString("richMediaUrl", null);
        richMediaSkip = o.optBoolean("richMediaSkip");
        clickable = o.optBoolean("clickable");
        clickUrl = o.optString("clickUrl", null);
        canvasHorizontalUrl = o.optString("canvasHorizontalUrl", null);
        canvasVerticalUrl = o.optString("canvasVerticalUrl", null);
        openAppScheme = o.optString("openAppScheme", null);
        openAppPackage = o.optString("openAppPackage", null);
        openAppName = o.optString("openAppName", null);
        // Defaults to "0" rather than null, so callers can compare the value without a null check.
        openBySystem = o.optString("openBySystem", "0");
        nativeUrl = o.optString("nativeUrl", null);
        useSafeInterface = o.optBoolean("useSafeInterface");
        trueViewAllowed = o.optBoolean("trueViewAllowed");
        params = o.optString("params", null);
        linkageParams = o.optString("linkageParams", null);
        JSONArray c = o.optJSONArray("creatives");
        // The array is empty, never null, when "creatives" is absent or not an array, so
        // getVideoUrl and getCreativeItem can use it without checks. An element that is not an
        // object is passed to CreativeItem as null.
        creativeItems = new CreativeItem[c == null ? 0 : c.length()];
        for (int i = 0; i < creativeItems.length; i++) {
            creativeItems[i] = new CreativeItem(c.optJSONObject(i));
        }
        JSONObject r = o.optJSONObject("report");
        // "report" is optional, and getReportItem returns null when it is absent or not an object.
        reportItem = r == null ? null : new ReportItem(r);
        exposureReportItems = ReportItem.parse(o.optJSONArray("exposure"), false);
        // The click list is parsed with the flag set to true and stored as ReportClickItem[].
        reportClickItems = (ReportClickItem[]) ReportItem.parse(o.optJSONArray("clicks"), true);
        // r is reused for each optional sub-object, and each stays null when its key is absent.
        r = o.optJSONObject("overlay");
        overlayItem = r == null ? null : new DsrInfo(r);
        r = o.optJSONObject("linkage");
        linkageInfo = r == null ? null : new LinkageInfo(r);
        r = o.optJSONObject("appInfo");
        appInfo = r == null ? null : new AppInfoItem(r);
    }

    public String getAdId() {
        return adId;
    }

    public long getOid() {
        return oid;
    }

    public String getType() {
        return type;
    }

    public int getOrderSource() {
        return orderSource;
    }

    /** 1-based position used for macro replacement. */
    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /** Milliseconds. */
    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /** The item's video, else its first creative's. */
    public String getVideoUrl() {
        // Falls back only when the item has no "videoUrl" of its own. For example, with no
        // videoUrl and creatives [A, B] this returns A's URL, and with no creatives it returns
        // null.
        if (videoUrl == null && creativeItems.length > 0) {
            return creativeItems[0].getVideoUrl();
        }
        return videoUrl;
    }

    public String getRichMediaUrl() {
        return richMediaUrl;
    }

    public boolean isRichMediaSkip() {
        return richMediaSkip;
    }

    public CreativeItem[] getCreativeItems() {
        return creativeItems;
    }

    public CreativeItem getCreativeItem(String creativeId) {
        // A linear scan that returns the first creative whose id equals the argument. Returns null
        // when none match, and a null argument matches nothing.
        for (CreativeItem item : creativeItems) {
            if (item.getCreativeId().equals(creativeId)) {
                return item;
            }
        }
        return null;
    }

    public ReportItem getReportItem() {
        return reportItem;
    }

    public ReportItem[] getExposureReportItems() {
        return exposureReportItems;
    }

    /**
     * Returns the same array as getReportClickItems, typed as the base class.
     */
    public ReportItem[] getClickReportItems() {
        return reportClickItems;
    }

    public ReportClickItem[] getReportClickItems() {
        return reportClickItems;
    }

    /**
     * Never parsed from JSON, so it is null until setAnchorReportItem is called.
     */
    public ReportItem getAnchorReportItem() {
        return anchorReportItem;
    }

    public void setAnchorReportItem(ReportItem anchorReportItem) {
        this.anchorReportItem = anchorReportItem;
    }

    public DsrInfo getOverlayItem() {
        return overlayItem;
    }

    public LinkageInfo getLinkageInfo() {
        return linkageInfo;
    }

    public String getLinkageParams() {
        return linkageParams;
    }

    public boolean isTrueViewAllowed() {
        return trueViewAllowed;
    }

    public boolean isClickable() {
        return clickable;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    /** A download (or open-app) ad carries app info. */
    public boolean isDownload() {
        // Depends only on whether an "appInfo" object was present, not on any other field.
        return appInfo != null;
    }

    public AppInfoItem getAppInfo() {
        return appInfo;
    }

    public String getCanvasHorizontalUrl() {
        return canvasHorizontalUrl;
    }

    public String getCanvasVerticalUrl() {
        return canvasVerticalUrl;
    }

    public String getOpenAppScheme() {
        return openAppScheme;
    }

    public String getOpenAppPackage() {
        return openAppPackage;
    }

    public String getOpenAppName() {
        return openAppName;
    }

    /** "1" forces the system browser. */
    public String getOpenBySystem() {
        return openBySystem;
    }

    public String getNativeUrl() {
        return nativeUrl;
    }

    public boolean isUseSafeInterface() {
        return useSafeInterface;
    }

    /** The response format carries no share info. */
    public AdShareInfo getShareInfo() {
        return null;
    }

    public boolean hasParams() {
        // A missing key and an empty string both count as having no params.
        return params != null && params.length() > 0;
    }

    public String getParams() {
        return params;
    }
}
