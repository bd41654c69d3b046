package com.tencent.adcore.strategy;

import java.util.Arrays;

/** One key strategy: pressing keyCodes in order, each within maxGap ms of the last, triggers action. */
public class AdStrategyItem {
    private final AdStrategyManager.Action action;
    private final int[] keyCodes;
    private final int maxGap;

    public AdStrategyItem(AdStrategyManager.Action action, int[] keyCodes, int maxGap) {
        this.action = action;
        this.keyCodes = keyCodes.clone();
        this.maxGap = maxGap;
    }

    public AdStrategyManager.Action getAction() {
        return action;
    }

    public int[] getKeyCodes() {
        return keyCodes.clone();
    }

    public int getMaxGap() {
        return maxGap;
    }

    @Override
    public String toString() {
        return "AdStrategyItem[" + action + "," + Arrays.toString(keyCodes) + "," + maxGap + "]";
    }
}
