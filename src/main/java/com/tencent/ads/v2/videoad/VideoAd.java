package com.tencent.ads.v2.videoad;

import com.tencent.ads.v2.BaseAd;

import java.util.Map;

public interface VideoAd extends BaseAd {

    public void play();

    public void pause();

    public void resume();

    public void stop();

    /**
     * @return the current position of the video ad
     */
    public int getCurrentPosition();

    public int getDuration();

    public boolean isPlaying();

    /**
     * skip the current video ad
     */
    public void skip(SkipCause cause);

    public void setExtras(Map<String, Object> extras);

    /**
     * Reason passed to skip(). Each constant carries a mutable code; enum constants are
     * singletons, so setCode changes it for every user.
     */
    public enum SkipCause {
        /** the user skipped the ad */
        USER_SKIP,
        /** the user returned */
        USER_RETURN,
        /** request timeout */
        REQUEST_TIMEOUT,
        /** the app was closed */
        APP_CLOSE,
        /** player failed */
        PLAY_FAILED,
        /** player stuck */
        PLAY_STUCK,
        /** force skip */
        FORCE_SKIP,
        /** other skipCause */
        OTHER_REASON;

        /**
         * Stays 0 until setCode is called.
         */
        private int code;

        public int getCode() {
            return this.code;
        }

        public void setCode(int code) {
            this.code = code;
        }
    }
}
