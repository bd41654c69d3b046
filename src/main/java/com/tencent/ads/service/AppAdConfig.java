package com.tencent.ads.service;

import com.tencent.ads.view.AdServiceHandler;

/** App-wide configuration: the app's service handler, landing page way and the ad-playing flag. */
public class AppAdConfig {
    private static final AppAdConfig INSTANCE = new AppAdConfig();

    private AdServiceHandler adServiceHandler;
    private int openLandingPageWay = 1;
    private boolean forGoogle;
    private volatile boolean playingAd;

    public static AppAdConfig getInstance() {
        return INSTANCE;
    }

    public AdServiceHandler getAdServiceHandler() {
        return adServiceHandler;
    }

    public void setAdServiceHandler(AdServiceHandler handler) {
        adServiceHandler = handler;
    }

    /** 0 opens landing pages with the system browser, anything else in the SDK. */
    public int getOpenLandingPageWay() {
        return openLandingPageWay;
    }

    public void setOpenLandingPageWay(int way) {
        openLandingPageWay = way;
    }

    /** True when app downloads must not start. */
    public boolean isForGoogle() {
        return forGoogle;
    }

    public void setForGoogle(boolean forGoogle) {
        this.forGoogle = forGoogle;
    }

    public void setIsPlayingAd(boolean playing) {
        playingAd = playing;
    }

    public boolean isPlayingAd() {
        return playingAd;
    }
}
