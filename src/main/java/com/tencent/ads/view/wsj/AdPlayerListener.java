/*
 * Receives a player's completion, error and surface-destroyed events.
 */
package com.tencent.ads.view.wsj;

public interface AdPlayerListener {
    void onCompletion(AdPlayer player);

    void onSurfaceTextureDestroyed(AdPlayer player);

    void onError(AdPlayer player);
}
