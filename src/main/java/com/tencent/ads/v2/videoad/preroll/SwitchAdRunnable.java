/*
 * Runs on the main looper after LinkageAdView.dispatchAdCallback posts it. It calls onSwitchAd
 * with the view's ad type, the item's linkage parameters and a LinkageView built at run time,
 * which may be null. Any other listener only gets a warning logged.
 */
package com.tencent.ads.v2.videoad.preroll;

import com.tencent.adcore.utility.AdLog;
import com.tencent.ads.data.AdItem;
import com.tencent.ads.data.LinkageInfo;
import com.tencent.ads.view.AdListener;
import com.tencent.ads.view.linkage.LinkageAdListener;

class SwitchAdRunnable implements Runnable {
	final LinkageAdView adView;

	private final AdListener listener;
	private final AdItem item;
	private final LinkageInfo linkageInfo;

	SwitchAdRunnable(LinkageAdView adView, AdListener listener, AdItem item,
					LinkageInfo linkageInfo) {
		this.adView = adView;
		this.listener = listener;
		this.item = item;
		this.linkageInfo = linkageInfo;
	}

	@Override
	public void run() {
		if (listener != null && listener instanceof LinkageAdListener) {
			AdLog.debug(LinkageAdView.TAG, "call onSwitchAd");
			((LinkageAdListener) listener).onSwitchAd(
					adView.mAdType, item.getLinkageParams(), adView
							.createLinkageView(linkageInfo));
		} else {
			AdLog.warn(LinkageAdView.TAG, "onSwitchAd callback error.");
		}
	}
}
