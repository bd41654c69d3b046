/*
 * Holds the outcome of one ad request: the request, the video's ids and stream address, and the
 * ad, anchor-binding and ticker arrays taken from a VideoInfo. Every field is final and set in the
 * constructor, and the getters return those same arrays, so a caller writing into one changes the
 * response itself. Each ad item gets one QualityItem at the same position; it starts empty and is
 * filled later through setQuality. buildTickerInfoList is static and can take any ticker array,
 * such as the one getAdTickerData returns.
 */
package com.tencent.ads.service;

import com.tencent.adcore.service.AdCoreQuality;
import com.tencent.ads.data.AdItem;
import com.tencent.ads.data.AdTickerInfo;
import com.tencent.ads.data.NewAnchorBindingItem;
import com.tencent.ads.data.VideoInfo;
import com.tencent.ads.view.AdRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/** The ads of one request, built by AdResponseParser. getAdItems() is never null. */
public class AdResponse {

    /** Landing page quality of the ad at the same index. */
    public static class QualityItem {
        private AdCoreQuality quality;

        public AdCoreQuality getQuality() {
            return quality;
        }

        public void setQuality(AdCoreQuality quality) {
            this.quality = quality;
        }
    }

    private final AdRequest adRequest;
    private final String vid;
    private final String aid;
    private final String hlsUrl;
    private final AdItem[] adItems;
    private final NewAnchorBindingItem[] anchorBindingItems;
    private final AdTickerInfo[] tickers;
    private final QualityItem[] qualityItems;

    public AdResponse(AdRequest adRequest, VideoInfo info) {
        this.adRequest = adRequest;
        vid = info.getVid();
        aid = info.getAid();
        hlsUrl = info.getHlsUrl();
        // A null ad array becomes an empty one, so the quality array below is always sized from a
        // real array. Anchor bindings and tickers are stored as given and may be null.
        adItems = info.getAdItems() == null ? new AdItem[0] : info.getAdItems();
        anchorBindingItems = info.getAnchorBindingItems();
        tickers = info.getTickers();
        // One slot per ad item, each filled with an empty QualityItem so setQuality works at any
        // index without a null check. With zero ads the array is empty.
        qualityItems = new QualityItem[adItems.length];
        for (int i = 0; i < qualityItems.length; i++) {
            qualityItems[i] = new QualityItem();
        }
    }

    public AdRequest getAdRequest() {
        return adRequest;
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

    public AdItem[] getAdItems() {
        return adItems;
    }

    public NewAnchorBindingItem[] getAnchorBindingItems() {
        return anchorBindingItems;
    }

    public AdTickerInfo[] getAdTickerData() {
        return tickers;
    }

    public QualityItem[] getQualityItems() {
        return qualityItems;
    }

    /**
     * The tickers to hand to the player. A live stream has no timeline, so it keeps only tickers
     * without an open time. sort orders them by open time. Never null.
     */
    public static ArrayList<AdTickerInfo> buildTickerInfoList(AdTickerInfo[] data, boolean isLive, boolean sort) {
        ArrayList<AdTickerInfo> list = new ArrayList<AdTickerInfo>();
        if (data != null) {
            for (AdTickerInfo info : data) {
                // Null entries are dropped. For live, only times of zero or below pass: a ticker
                // at time 30 is skipped and one at 0 is kept. On demand, every non-null ticker
                // passes.
                if (info != null && (!isLive || info.getTime() <= 0)) {
                    list.add(info);
                }
            }
        }
        if (sort) {
            Collections.sort(list, new Comparator<AdTickerInfo>() {
                @Override
                public int compare(AdTickerInfo a, AdTickerInfo b) {
                    // Sorts ascending by time. Collections.sort is stable, so tickers with equal
                    // times keep their input order.
                    return Integer.compare(a.getTime(), b.getTime());
                }
            });
        }
        return list;
    }
}
