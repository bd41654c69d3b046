/*
 * Marker type: a NormalAd that adds no members of its own.
 */
package com.tencent.ads.v2.normalad.supercorner;

public interface SuperCornerAd extends com.tencent.ads.v2.normalad.NormalAd {
}
