package com.tencent.ads.view.linkage;

import com.tencent.ads.view.AdListener;

public interface LinkageAdListener extends AdListener {
    void onFinishAd(int adType);

    /** Called on the UI thread when an ad starts or switches; view may be null. */
    void onSwitchAd(int adType, String linkageParams, LinkageView view);
}
