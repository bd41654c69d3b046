/*
 * Declares nineteen callbacks that the ad view implements for its rich-media creative. Four of
 * them hand a value back to the caller (user key, params, played progress and position); the rest
 * are void commands or notifications.
 */
package com.tencent.ads.plugin;

/** Calls from the rich-media (H5) creative's JS bridge into the ad view. */
public interface MraidAdViewListener {
    void pause();

    void resume();

    void viewMore(String adClickExt);

    void removeRichAd();

    void setObjectViewable(int count, boolean isFirstViewable);

    void getUrlsForVids(String[] vids, String uniqueID);

    void richMediaViewPing();

    void richMediaClickPing(boolean enableThirdPartyPing);

    String getUserKey();

    String getParams();

    float getVideoPlayedProgress();

    int getPlayedPosition();

    void seekVideo(int second);

    void onRichMediaPageLoaded();

    void onH5StageReady();

    void onH5SkipAd();

    void cancelSplashAdCountdown();

    void setRichmediaVideoPlaying(boolean isPlaying);

    void openCanvasAd(String canvasUrl);
}
