package com.tencent.ads.v2;

import com.tencent.adcore.common.utils.AppUtils2;
import com.tencent.ads.service.AdReporter;

/** Reports whether the ad's app opened: 10862 opened, 10861 installed but not opened. */
class OpenAppCallback implements AppUtils2.OpenAppListener {

	private final String oid;

	OpenAppCallback(PlayerAdView view, String oid) {
		this.oid = oid;
	}

	@Override
	public void onOpenApp(boolean success) {
		AdReporter.reportEvent(oid, success ? "10862" : "10861");
	}
}
