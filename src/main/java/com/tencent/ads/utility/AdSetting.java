package com.tencent.ads.utility;

import com.tencent.adcore.utility.AdCoreSetting;

/** Host app identity, kept by AdCoreSetting. */
public class AdSetting {
    public static AdCoreSetting.APP getApp() {
        return AdCoreSetting.getApp();
    }
}
