package com.tencent.ads.view;

import android.app.Activity;
import android.content.Context;

import com.tencent.tads.view.CommonAdServiceHandler;

/** Implemented by the host app: device permissions on the ad's behalf. */
public interface AdServiceHandler extends CommonAdServiceHandler {
    boolean checkPermission(Context context, String permission);

    void requestPermission(Activity activity, String permission, PermissionHandler handler);

    interface PermissionHandler {
        void fail();

        void success();

        void cancel();
    }
}
