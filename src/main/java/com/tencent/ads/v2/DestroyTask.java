package com.tencent.ads.v2;

import com.tencent.adcore.plugin.AdCoreBaseMraidAdView;

/**
 * Background part of the view's teardown: releases the rich media view (its destroy hops to the
 * UI thread itself). Needs no context or listener.
 */
class DestroyTask implements Runnable {

	private final PlayerAdView view;

	DestroyTask(PlayerAdView view) {
		this.view = view;
	}

	@Override
	public void run() {
		AdCoreBaseMraidAdView mraid = view.mBaseMraidAdView;
		if (mraid != null) {
			view.mBaseMraidAdView = null;
			mraid.destroy();
		}
	}
}
