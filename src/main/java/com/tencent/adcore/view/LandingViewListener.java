package com.tencent.adcore.view;

/** Told as the in-view landing page opens and closes. */
public interface LandingViewListener {
    void onLandingViewWillPresent();

    void onLandingViewPresented();

    void onLandingViewWillClose();

    void onLandingViewClosed();

    void onCloseButtonClicked();
}
