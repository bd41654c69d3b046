package com.tencent.ads.v2;

import android.os.Message;

import com.tencent.ads.v2.utils.MainThreadHandler;

/** Delivers the view's messages on the main looper. */
class PlayerAdUiHandler extends MainThreadHandler {

	private final PlayerAdView view;

	PlayerAdUiHandler(PlayerAdView view) {
		this.view = view;
	}

	@Override
	public void handleMessage(Message msg) {
		view.runMessageOnUiThread(msg.what);
	}
}
