/*
 * Parses the ad response body into vid, aid, HLS URL and three arrays, building one AdItem,
 * NewAnchorBindingItem or AdTickerInfo per JSON element. The copy constructor shares the same
 * arrays. The setters replace the HLS URL, the ad items or the bindings wholesale, so a copy can
 * be changed without touching the original as long as array contents are left alone.
 */
package com.tencent.ads.data;

import org.json.JSONArray;
import org.json.JSONObject;

/** Parsed ad body: {"code":0,"vid","aid","hlsUrl","ads":[AdItem],"anchors":[binding],"tickers":[ticker]}. */
public class VideoInfo {
    private String vid;
    private String aid;
    private String hlsUrl;
    private AdItem[] adItems;
    private NewAnchorBindingItem[] anchorBindingItems;
    private AdTickerInfo[] tickers;

    /** Missing arrays stay null. */
    public VideoInfo(JSONObject o) {
        vid = o.optString("vid", null);
        aid = o.optString("aid", null);
        hlsUrl = o.optString("hlsUrl", null);
        // The one variable a is reused for all three arrays; each array keeps the JSON order.
        JSONArray a = o.optJSONArray("ads");
        if (a != null) {
            adItems = new AdItem[a.length()];
            for (int i = 0; i < adItems.length; i++) {
                adItems[i] = new AdItem(a.optJSONObject(i));
            }
        }
        a = o.optJSONArray("anchors");
        if (a != null) {
            anchorBindingItems = new NewAnchorBindingItem[a.length()];
            for (int i = 0; i < anchorBindingItems.length; i++) {
                anchorBindingItems[i] = new NewAnchorBindingItem(a.optJSONObject(i));
            }
        }
        a = o.optJSONArray("tickers");
        if (a != null) {
            tickers = new AdTickerInfo[a.length()];
            for (int i = 0; i < tickers.length; i++) {
                tickers[i] = new AdTickerInfo(a.optJSONObject(i));
            }
        }
    }

    /** Shallow copy: the setters replace whole fields. */
    public VideoInfo(VideoInfo v) {
        vid = v.vid;
        aid = v.aid;
        hlsUrl = v.hlsUrl;
        // Arrays are shared, not cloned: editing an element through either object shows in both,
        // while replacing a field through a setter affects only that object.
        adItems = v.adItems;
        anchorBindingItems = v.anchorBindingItems;
        tickers = v.tickers;
    }

    public String getVid() {
        return vid;
    }

    public String getAid() {
        return aid;
    }

    public String getHlsUrl() {
        return hlsUrl;
    }

    public void setHlsUrl(String hlsUrl) {
        this.hlsUrl = hlsUrl;
    }

    public AdItem[] getAdItems() {
        return adItems;
    }

    public void setAdItems(AdItem[] adItems) {
        this.adItems = adItems;
    }

    public NewAnchorBindingItem[] getAnchorBindingItems() {
        return anchorBindingItems;
    }

    public void setAnchorBindingItems(NewAnchorBindingItem[] anchorBindingItems) {
        this.anchorBindingItems = anchorBindingItems;
    }

    /**
     * Has no setter, so tickers stay as parsed or as copied.
     */
    public AdTickerInfo[] getTickers() {
        return tickers;
    }
}
