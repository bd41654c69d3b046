package com.tencent.ads.view;

import android.text.TextUtils;

/** Validates a request before loading; null means valid. */
public class AdRequestChecker {
    public ErrorCode check(AdRequest request) {
        if (request == null || TextUtils.isEmpty(request.getVid())) {
            return new ErrorCode(113, "request is null or vid is null or vid is empty.");
        }
        return null;
    }
}
