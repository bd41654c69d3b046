package com.tencent.ads.view;

import android.content.Context;

import com.tencent.ads.view.wsj.AdPlayer;

/** Implemented by the host app to supply video players for ads. */
public interface AdVideoPlayerFactory {
    AdPlayer createAdPlayer(Context context);
}
