package com.tencent.ads.v2;

import android.text.TextUtils;

import com.tencent.adcore.utility.AdLog;

/** Opens the landing page asked for by the rich media page. */
class ViewMoreRunnable implements Runnable {

	private final PlayerAdView view;
	private final String url;

	ViewMoreRunnable(PlayerAdView view, String url) {
		this.view = view;
		this.url = url;
	}

	@Override
	public void run() {
		if (TextUtils.isEmpty(url)) {
			AdLog.warn(PlayerAdView.TAG, "viewMore: no url");
			return;
		}
		view.openLandingPage(url, false, view.getCurrentAdItem(), null);
	}
}
