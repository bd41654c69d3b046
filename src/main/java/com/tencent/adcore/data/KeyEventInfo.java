package com.tencent.adcore.data;

/** One recorded key event: code, action, and ms since the previous recorded event (0 for the first). */
public class KeyEventInfo {
    private final int keyCode;
    private final int keyAction;
    private final int duration;

    public KeyEventInfo(int keyCode, int keyAction, int duration) {
        this.keyCode = keyCode;
        this.keyAction = keyAction;
        this.duration = duration;
    }

    public int getKeyCode() {
        return keyCode;
    }

    public int getKeyAction() {
        return keyAction;
    }

    public int getDuration() {
        return duration;
    }

    @Override
    public String toString() {
        return "KeyEventInfo[" + keyCode + "," + keyAction + "," + duration + "]";
    }
}
