package com.tencent.adcore.utility;

/** Which kind of host app embeds the library; set by the app, VIDEO by default. */
public class AdCoreSetting {
    public enum APP { VIP_VIDEO, VIDEO, NEWS, TV, OTHER }

    private static volatile APP app = APP.VIDEO;

    public static APP getApp() {
        return app;
    }

    public static void setApp(APP value) {
        app = value == null ? APP.VIDEO : value;
    }
}
