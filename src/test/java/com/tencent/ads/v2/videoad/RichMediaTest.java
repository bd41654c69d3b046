/*
 * Tests rich-media items that play in an AdCoreBaseMraidAdView child of the video ad. The page is
 * written to a file under the activity's cache directory and loaded from there. The tests then
 * call the page's JavaScript bridge directly, as the page would, and check the effects: an in-view
 * landing page, a callback script with resolved URLs, a lock notice on screen-off, and removal of
 * the rich view. They also check skipping to the next item or ending the ad. When fetching an item
 * fails, that item is skipped and no rich view appears.
 */
package com.tencent.ads.v2.videoad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.tencent.adcore.plugin.AdCoreBaseMraidAdView;
import com.tencent.ads.Recorder;
import com.tencent.ads.StandInServer;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class RichMediaTest {
    @Rule
    public final StandInServer server = new StandInServer();
    private Activity activity;
    private final Recorder app = new Recorder();

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Returns the first direct child of that type, or null when the rich view is absent or has
     * been removed.
     */
    private static AdCoreBaseMraidAdView mraidOf(BaseVideoAd view) {
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof AdCoreBaseMraidAdView) return (AdCoreBaseMraidAdView) view.getChildAt(i);
        }
        return null;
    }

    private static AdCoreBaseMraidAdView.Bridge bridgeOf(AdCoreBaseMraidAdView mraid) {
        // Relies on the WebView being the mraid view's first child, with the bridge registered
        // under the name mraidBridge.
        return (AdCoreBaseMraidAdView.Bridge) shadowOf((WebView) mraid.getChildAt(0)).getJavascriptInterface("mraidBridge");
    }

    @Test
    public void pageLoadsInMraidViewAndItsBridgeReachesTheAd() throws Exception {
        BaseVideoAd view = AdClickTest.play(activity, app, "v_rich", 1000);
        Recorder.tickUntil(() -> mraidOf(view) != null);
        ShadowWebView web = shadowOf((WebView) mraidOf(view).getChildAt(0));
        String url = web.getLastLoadedUrl();
        assertTrue(url, url.startsWith("file://" + activity.getCacheDir()));
        assertTrue(new String(Files.readAllBytes(new File(url.substring(7)).toPath())).contains("rich/index.html"));

        AdCoreBaseMraidAdView.Bridge bridge = bridgeOf(mraidOf(view));
        bridge.viewMore(server.url() + "/file/more.html");
        Recorder.waitFor(view::hasLandingView);

        bridge.getUrlsForVids("vid,ip,v_preroll,v_none", "cb");
        Recorder.waitFor(() -> web.getLastEvaluatedJavascript().startsWith("cb("));
        String json = new JSONObject().put("vid", "v_rich").put("ip", "127.0.0.1")
                .put("v_preroll", server.url() + "/file/v_preroll.mp4").toString();
        // The callback receives the JSON as one quoted string argument.
        assertEquals("cb(" + JSONObject.quote(json) + ")", web.getLastEvaluatedJavascript());

        // A screen-off broadcast must reach the page as a resignActive call carrying LOCK.
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Recorder.waitFor(() -> web.getLastEvaluatedJavascript().contains("resignActive\",\"LOCK"));
        bridge.removeRichAd();
        Recorder.waitFor(() -> mraidOf(view) == null);
    }

    @Test
    public void thePagesSkipMovesToTheNextItemAndOnTheLastEndsTheAd() {
        BaseVideoAd view = AdClickTest.play(activity, app, "v_rich", 1000);
        Recorder.tickUntil(() -> mraidOf(view) != null);
        AdCoreBaseMraidAdView first = mraidOf(view);
        // Skipping on the first item must seek the app to 15000 ms without finishing the ad.
        bridgeOf(first).onH5SkipAd();
        Recorder.waitFor(() -> app.has("seek:15000"));
        assertFalse(app.has("finished:1"));

        // At 16000 ms a new rich view replaces the first one, and a skip on this last item
        // finishes the ad.
        app.position = 16000;
        Recorder.tickUntil(() -> mraidOf(view) != null && mraidOf(view) != first);
        bridgeOf(mraidOf(view)).onH5SkipAd();
        Recorder.waitFor(() -> app.has("finished:1"));
    }

    @Test
    public void failedFetchWithSkipSkipsTheItem() {
        BaseVideoAd view = AdClickTest.play(activity, app, "v_rich_fail", 1000);
        Recorder.tickUntil(() -> app.has("seek:15000"));
        assertEquals(null, mraidOf(view));
    }
}
