package com.tencent.ads.v2.normalad;

import com.tencent.ads.v2.BaseAd;

/** Ads shown next to the app's own video (not in a video ad sequence). */
public interface NormalAd extends BaseAd {
}
