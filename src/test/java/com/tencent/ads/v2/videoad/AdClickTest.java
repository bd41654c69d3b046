package com.tencent.ads.v2.videoad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.FrameLayout;

import com.tencent.ads.Recorder;
import com.tencent.ads.StandInServer;
import com.tencent.ads.service.AdConfig;
import com.tencent.ads.service.AppAdConfig;
import com.tencent.ads.utility.Utils;
import com.tencent.ads.v2.videoad.preroll.PrerollAdView;
import com.tencent.ads.view.AdRequest;
import com.tencent.tads.splash.AdLandingPageActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdClickTest {
    @Rule
    public final StandInServer server = new StandInServer();
    private Activity activity;
    private final Recorder app = new Recorder();

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        AdConfig.getInstance().setUseLandingPageActivity(false);
        Utils.setEnableAdJump(true);
        AppAdConfig.getInstance().setOpenLandingPageWay(1);
    }

    /** Loads vid into a preroll over the activity and plays it to position. */
    static BaseVideoAd play(Activity activity, Recorder app, String vid, int position) {
        // Waits for the type-1 receive event, then sets the app position and ticks until the
        // view's play position equals it, so callers click only after the view has caught up.
        BaseVideoAd view = app.show(new PrerollAdView(activity), new AdRequest(vid, "c1", 1));
        Recorder.waitFor(() -> app.has("receive:1"));
        app.position = position;
        Recorder.tickUntil(() -> view.mPlayPosition == position);
        return view;
    }

    @Test
    public void clickOpensLandingActivityAndItsCloseReachesTheApp() {
        AdConfig.getInstance().setUseLandingPageActivity(true);
        BaseVideoAd view = play(activity, app, "v_preroll", 17000);
        // At 17000 ms the view is on item 1002; its landing URL carries vid, the request id and
        // openapp=0, and a tp_click ping must follow.
        view.detailView.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        String rid = view.mAdRequest.getRequestId();
        assertEquals(server.url() + "/file/landing.html?oid=1002&vid=v_preroll&rid=" + rid + "&openapp=0",
                intent.getStringExtra("AD_LANDING_PAGE_URL"));
        Recorder.waitFor(() -> server.requests().contains("/ping?kind=tp_click&oid=1002"));

        // Builds the landing activity from the captured intent; finishing and destroying it is
        // what must deliver landingClosed to the app.
        ActivityController<AdLandingPageActivity> landing =
                Robolectric.buildActivity(AdLandingPageActivity.class, intent).setup();
        landing.get().finish();
        landing.pause().stop().destroy();
        Recorder.waitFor(() -> app.has("landingClosed"));
    }

    @Test
    public void clickOpensInViewPageOrBrowserUnlessNotClickableOrJumpsOff() {
        BaseVideoAd view = play(activity, app, "v_preroll", 2000);
        // At 2000 ms the current item is 1001, and this click must produce no landing event.
        view.detailView.performClick(); // item 1001 is not clickable
        // With ad jumps off, a click on item index 1 must also produce no landing event, which the
        // assertion below checks for both clicks.
        Utils.setEnableAdJump(false);
        app.position = 17000;
        Recorder.tickUntil(() -> view.mAdIndex == 1);
        view.detailView.performClick();
        assertTrue(app.events.stream().noneMatch(e -> e.startsWith("landing")));
        Utils.setEnableAdJump(true);
        view.detailView.performClick();
        // With jumps back on, the click opens a landing page inside the view, and no activity is
        // started.
        assertTrue(view.hasLandingView());
        assertNull(shadowOf(activity).getNextStartedActivity());
        view.closeLandingView();
        assertTrue(app.has("landingPresented") && app.has("landingClosed"));
        AppAdConfig.getInstance().setOpenLandingPageWay(0); // way 0: the system browser
        view.detailView.performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void canvasClickOnAViewOfNoActivityOpensTheCanvasPage() {
        // Built on the application context rather than an activity, so the canvas page is started
        // from the application, which is where the intent is looked up.
        BaseVideoAd view = new PrerollAdView(RuntimeEnvironment.getApplication());
        view.setAdListener(app);
        view.loadAd(new AdRequest("v_canvas", "c1", 1));
        view.attachTo(new FrameLayout(RuntimeEnvironment.getApplication())); // falls back to the app context
        Recorder.waitFor(() -> app.has("receive:1"));
        view.detailView.performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(server.url() + "/file/canvas.html", intent.getStringExtra("canvasUrl"));
    }

    @Test
    public void downloadClickFetchesTheAppAndTheButtonFollows() {
        BaseVideoAd view = play(activity, app, "v_download", 1000);
        List<String> texts = new ArrayList<>();
        // Records every text the download button takes after the click.
        view.downloadButton.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            public void onTextChanged(CharSequence s, int a, int b, int c) { }
            public void afterTextChanged(android.text.Editable s) { texts.add(s.toString()); }
        });
        view.downloadButton.performClick();
        // Waits for the final text, then checks that the button went through exactly these two
        // texts in order and that the apk was fetched from the server.
        Recorder.waitFor(() -> texts.contains("安装应用"));
        assertEquals(List.of("下载中...", "安装应用"), texts);
        assertTrue(server.requests().contains("/file/game.apk"));
    }
}
