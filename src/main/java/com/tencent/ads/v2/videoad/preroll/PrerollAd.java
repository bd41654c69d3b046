package com.tencent.ads.v2.videoad.preroll;

import com.tencent.ads.v2.videoad.VideoAd;

/** A video ad played before the main video. */
public interface PrerollAd extends VideoAd {
}
