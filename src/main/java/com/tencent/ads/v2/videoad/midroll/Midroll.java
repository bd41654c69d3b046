package com.tencent.ads.v2.videoad.midroll;

import com.tencent.ads.v2.videoad.VideoAd;

/** A video ad played in the middle of the main video. */
public interface Midroll extends VideoAd {
}
