/*
 * Turns a click on the linkage banner into an oid ping on the ad view, sending the ad type, the
 * current response and the played position.
 */
package com.tencent.ads.v2.videoad.preroll;

import com.tencent.ads.data.LinkageInfo;
import com.tencent.ads.view.linkage.LinkageView;

/** Pings the current ad when the app's linkage view is clicked. */
class LinkageViewListener implements LinkageView.InternalListener {
	final LinkageAdView adView;
	final LinkageInfo linkageInfo;

	LinkageViewListener(LinkageAdView adView, LinkageInfo linkageInfo) {
		this.adView = adView;
		this.linkageInfo = linkageInfo;
	}

	@Override
	public void onLinkageClick() {
		// Before a response has arrived, a click sends nothing.
		if (adView.mAdResponse != null) {
			adView.pingAdOid(String.valueOf(adView.mAdType), adView.mAdResponse, adView.getPlayedPosition());
		}
	}
}
