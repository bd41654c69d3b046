package com.tencent.ads.v2;

import com.tencent.ads.data.AdItem;
import com.tencent.ads.service.AdReporter;
import com.tencent.ads.utility.Utils;

/**
 * Reports each download state change of the ad's app once: code "1087" + state
 * (1 downloading, 2 downloaded, 3 failed, 4 paused, 5 cancelled).
 */
class AdDownloadListener implements Utils.DownloadListener {

	private final AdItem item;
	private int lastState = -1;

	AdDownloadListener(PlayerAdView view, AdItem item) {
		this.item = item;
	}

	@Override
	public void onDownloadStateChanged(String url, String savePath, int state) {
		if (state != lastState) {
			lastState = state;
			AdReporter.reportEvent(String.valueOf(item.getOid()), "1087" + state);
		}
	}
}
