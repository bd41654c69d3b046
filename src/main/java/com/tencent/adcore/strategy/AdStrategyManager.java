package com.tencent.adcore.strategy;

import android.view.KeyEvent;

import com.tencent.adcore.data.KeyEventInfo;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/** Feature switches, play mode and key strategies; all are settings with built-in defaults. */
public class AdStrategyManager {
    public enum Feature { T0, TRUE_VIEW, ANCHOR_TICKER, HLS_TICKER, ROLL_TICKER, VERTICAL_TICKER, PRODUCT_TICKER, TSJ_AD }

    public enum Action { SHOW_SECRET_SCREEN, OPEN_SWITCH, TOGGLE_DEBUG, RESET, BLOCK_EVENT }

    /** The ordinal is sent to the server. */
    public enum PlayMode { NORMAL, OFFLINE }

    private static final int GAP = 1500;
    private static final AdStrategyManager INSTANCE = new AdStrategyManager();

    private final EnumSet<Feature> enabled = EnumSet.allOf(Feature.class);
    private volatile PlayMode playMode = PlayMode.NORMAL;
    private volatile List<AdStrategyItem> strategies = defaultStrategies();

    public static AdStrategyManager getInstance() {
        return INSTANCE;
    }

    private static List<AdStrategyItem> defaultStrategies() {
        int menu = KeyEvent.KEYCODE_MENU, up = KeyEvent.KEYCODE_DPAD_UP, down = KeyEvent.KEYCODE_DPAD_DOWN;
        int left = KeyEvent.KEYCODE_DPAD_LEFT, right = KeyEvent.KEYCODE_DPAD_RIGHT;
        List<AdStrategyItem> list = new ArrayList<>();
        list.add(new AdStrategyItem(Action.SHOW_SECRET_SCREEN, new int[] {menu, up, down, up, down}, GAP));
        list.add(new AdStrategyItem(Action.OPEN_SWITCH, new int[] {menu, left, right, left, right}, GAP));
        list.add(new AdStrategyItem(Action.TOGGLE_DEBUG, new int[] {menu, up, up, down, down}, GAP));
        return list;
    }

    public synchronized boolean isEnabled(Feature feature) {
        return enabled.contains(feature);
    }

    public synchronized void setEnabled(Feature feature, boolean on) {
        if (on) {
            enabled.add(feature);
        } else {
            enabled.remove(feature);
        }
    }

    public PlayMode getPlayMode() {
        return playMode;
    }

    public void setPlayMode(PlayMode mode) {
        playMode = mode == null ? PlayMode.NORMAL : mode;
    }

    /** Replaces the key strategies; null or empty turns key handling off. */
    public void setStrategies(List<AdStrategyItem> items) {
        strategies = items == null ? new ArrayList<>() : new ArrayList<>(items);
    }

    /** The key strategies for a load, or null when none apply. */
    public ArrayList<AdStrategyItem> getStrategies(int scene, int adType, String vid, String cid) {
        List<AdStrategyItem> list = strategies;
        return list.isEmpty() ? null : new ArrayList<>(list);
    }

    /**
     * Matches the recorded keys (only presses count; the gap of a press is the time since the
     * previous press). A press completing a sequence gives its action; recorded presses that are a
     * proper prefix of a sequence give BLOCK_EVENT; a press that fits no sequence gives RESET;
     * otherwise null.
     */
    public Action matchAction(ArrayList<AdStrategyItem> items, ArrayList<KeyEventInfo> events) {
        if (items == null || events == null || events.isEmpty()) {
            return null;
        }
        List<int[]> presses = new ArrayList<>();
        int acc = 0;
        for (KeyEventInfo e : events) {
            acc += e.getDuration();
            if (e.getKeyAction() == KeyEvent.ACTION_DOWN) {
                presses.add(new int[] {e.getKeyCode(), acc});
                acc = 0;
            }
        }
        boolean isPress = events.get(events.size() - 1).getKeyAction() == KeyEvent.ACTION_DOWN;
        if (isPress) {
            for (AdStrategyItem item : items) {
                int n = item.getKeyCodes().length;
                if (n > 0 && presses.size() >= n && fits(item, presses, presses.size() - n, n)) {
                    return item.getAction();
                }
            }
        }
        if (!presses.isEmpty()) {
            for (AdStrategyItem item : items) {
                if (presses.size() < item.getKeyCodes().length && fits(item, presses, 0, presses.size())) {
                    return Action.BLOCK_EVENT;
                }
            }
        }
        return isPress ? Action.RESET : null;
    }

    /** Whether presses[from, from+count) equal the item's first count keys, gaps within its limit. */
    private static boolean fits(AdStrategyItem item, List<int[]> presses, int from, int count) {
        int[] codes = item.getKeyCodes();
        for (int i = 0; i < count; i++) {
            int[] p = presses.get(from + i);
            if (p[0] != codes[i] || (i > 0 && p[1] > item.getMaxGap())) {
                return false;
            }
        }
        return true;
    }
}
