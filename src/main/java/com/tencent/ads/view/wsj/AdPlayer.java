package com.tencent.ads.view.wsj;

import android.view.View;

/** A video player for one ad, supplied by the host. */
public interface AdPlayer {
    View getView();

    void play(String url);

    void stop();

    void setAdPlayerListener(AdPlayerListener listener);
}
