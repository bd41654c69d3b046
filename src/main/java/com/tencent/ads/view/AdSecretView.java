/*
 * Builds a full-screen debug overlay whose scrolling text is composed once, at construction, from
 * the PlayerAdView's type, request and response, so it does not change if the ad changes later.
 * handleKeyEvent closes the overlay on Back through the view's hideSecretScreen, and destroy drops
 * the children and the back reference.
 */
package com.tencent.ads.view;

import android.content.Context;
import android.graphics.Color;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tencent.ads.data.AdItem;
import com.tencent.ads.service.AdResponse;
import com.tencent.ads.v2.PlayerAdView;

/** Debug screen listing the facts of the ad shown by a PlayerAdView; takes every key while open. */
public class AdSecretView extends FrameLayout {
    private PlayerAdView playerAdView;

    public AdSecretView(Context context, PlayerAdView playerAdView) {
        super(context);
        this.playerAdView = playerAdView;
        // ARGB with alpha CC over black: mostly opaque, so the video shows faintly through.
        setBackgroundColor(0xCC000000);
        TextView text = new TextView(context);
        text.setTextColor(Color.WHITE);
        text.setPadding(24, 24, 24, 24);
        text.setText(describe(playerAdView));
        ScrollView scroll = new ScrollView(context);
        scroll.addView(text);
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    static String describe(PlayerAdView view) {
        StringBuilder sb = new StringBuilder("type: ").append(view.getAdType());
        AdRequest request = view.getAdRequest();
        if (request != null) {
            sb.append("\nvid: ").append(request.getVid()).append("\nrequest id: ").append(request.getRequestId());
        }
        AdResponse response = view.getAdResponse();
        AdItem[] items = response == null ? null : response.getAdItems();
        // The count is 0 when there is no response or no item array. Null entries are counted but
        // not listed, so 3 items with a null in the middle give "items: 3" followed by lines for 0
        // and 2 only.
        sb.append("\nitems: ").append(items == null ? 0 : items.length);
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                AdItem item = items[i];
                if (item != null) {
                    sb.append("\n  ").append(i).append(": id=").append(item.getAdId())
                            .append(", oid=").append(item.getOid());
                }
            }
        }
        return sb.toString();
    }

    /** Back (on release) closes the screen; every key is consumed. */
    public boolean handleKeyEvent(KeyEvent event) {
        if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP && playerAdView != null) {
            playerAdView.hideSecretScreen();
        }
        // Back on key-down is consumed too, so only the release closes the screen.
        return true;
    }

    public void destroy() {
        removeAllViews();
        // After destroy, Back no longer closes anything because the reference is null.
        playerAdView = null;
    }
}
