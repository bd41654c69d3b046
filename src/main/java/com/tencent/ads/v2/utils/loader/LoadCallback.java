package com.tencent.ads.v2.utils.loader;

import com.tencent.ads.v2.utils.AdAnchorManager;

/** Callback of an anchor ad load; the same methods as the anchor response listener. */
public interface LoadCallback extends AdAnchorManager.ResponseListener {
}
