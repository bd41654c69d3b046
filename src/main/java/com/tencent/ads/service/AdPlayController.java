/*
 * Process-wide holder of the last ad-play time and tickers per vid, plus a seamless flag; whether
 * an ad is playing is read from AppAdConfig rather than stored here.
 */
package com.tencent.ads.service;

import com.tencent.ads.data.AdTickerInfo;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** Remembers when each vid last played its ad, for continued-play checks. */
public class AdPlayController {
    private static final AdPlayController INSTANCE = new AdPlayController();

    private final Map<String, AdPlayInfo> playInfos = new HashMap<>();
    private boolean seamless;

    public static AdPlayController getInstance() {
        return INSTANCE;
    }

    /** Records the time now, also when data is null. */
    public synchronized void savePlayInfo(String vid, AdTickerInfo[] data) {
        // Replaces any earlier entry for the same vid; this class has no way to remove entries.
        playInfos.put(vid, new AdPlayInfo(new Date(), data));
    }

    public synchronized AdPlayInfo getPlayInfo(String vid) {
        // Null for a vid that was never saved.
        return playInfos.get(vid);
    }

    public boolean isPlaying() {
        return AppAdConfig.getInstance().isPlayingAd();
    }

    public boolean isSeamless() {
        return seamless;
    }

    public void setSeamless(boolean seamless) {
        // Not synchronized, unlike the map methods.
        this.seamless = seamless;
    }

    public static class AdPlayInfo {
        private final Date playTime;
        private final AdTickerInfo[] tickerData;

        public AdPlayInfo(Date playTime, AdTickerInfo[] tickerData) {
            this.playTime = playTime;
            this.tickerData = tickerData;
        }

        public Date getPlayTime() {
            return playTime;
        }

        public AdTickerInfo[] getTickerData() {
            return tickerData;
        }
    }
}
