package com.tencent.ads.v2;

import com.tencent.adcore.common.utils.AppUtils2;
import com.tencent.ads.service.AdReporter;

/** Reports whether the ad's app opened: 10862 opened, 10861 installed but not opened. */
class OpenAppCallback implements AppUtils2.OpenAppListener {

	private final String action;

	OpenAppCallback(PlayerAdView view, String action) {
		this.action = action;
	}

	@Override
	public void onOpenApp(boolean success) {
		AdReporter.reportEvent(action, success ? "10862" : "10861");
	}
}
