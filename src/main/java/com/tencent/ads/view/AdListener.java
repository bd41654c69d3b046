package com.tencent.ads.view;

import com.tencent.ads.data.AdItem;
import com.tencent.ads.data.AdTickerInfo;

import java.util.ArrayList;

/** Callbacks the host app receives from an ad view. */
public interface AdListener {
    void onReceiveAd(AdItem[] items, int adType);

    void onFailed(ErrorCode errorCode);

    /** The ad ended (played out, skipped or closed); the host resumes its video. */
    void onAdFinished(int adType);

    void onLandingViewWillPresent();

    void onLandingViewPresented();

    void onLandingViewClosed();

    /** Milliseconds played since the start of the whole ad sequence. */
    int reportPlayPosition();

    void onPauseApplied();

    void onResumeApplied();

    void onVolumeChanged(boolean isMute);

    void onSeekAd(int position);

    void onGetTickerInfoList(ArrayList<AdTickerInfo> tickerInfos);

    Object onCustomCommand(String command, Object arg);
}
