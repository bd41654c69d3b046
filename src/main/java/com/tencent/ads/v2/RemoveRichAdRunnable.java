/*
 * A Runnable that calls the view's removeRichMediaView when run, so that call can be posted or
 * scheduled.
 */
package com.tencent.ads.v2;

class RemoveRichAdRunnable implements Runnable {

	private final PlayerAdView view;

	RemoveRichAdRunnable(PlayerAdView view) {
		this.view = view;
	}

	@Override
	public void run() {
		view.removeRichMediaView();
	}
}
