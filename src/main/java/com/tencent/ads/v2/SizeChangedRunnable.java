/*
 * A Runnable that calls the view's handleSizeChangedForTV when run, so that call can be posted to
 * a handler or a view.
 */
package com.tencent.ads.v2;

class SizeChangedRunnable implements Runnable {

	private final PlayerAdView view;

	SizeChangedRunnable(PlayerAdView view) {
		this.view = view;
	}

	@Override
	public void run() {
		view.handleSizeChangedForTV();
	}
}
