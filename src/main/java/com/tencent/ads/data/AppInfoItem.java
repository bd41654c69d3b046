package com.tencent.ads.data;

import android.graphics.Bitmap;

import org.json.JSONObject;

/** App of a download ad; JSON keys are the field names (logo excepted). */
public class AppInfoItem {
    public Bitmap logo;
    public String downloadId;
    /** 1 download the app, 2 open it. */
    public int type;
    public String packageName;
    public int versionCode;
    /** 2 installs from installPath. */
    public int installType;
    public String installPath;
    public String appName;
    public String logoUrl;
    public String downloadUrl;

    public AppInfoItem() {
    }

    public AppInfoItem(JSONObject o) {
        type = o.optInt("type", 1);
        packageName = o.optString("packageName", null);
        versionCode = o.optInt("versionCode");
        installType = o.optInt("installType");
        installPath = o.optString("installPath", null);
        appName = o.optString("appName", null);
        logoUrl = o.optString("logoUrl", null);
        downloadUrl = o.optString("downloadUrl", null);
    }
}
