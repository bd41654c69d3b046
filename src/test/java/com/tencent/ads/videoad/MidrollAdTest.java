/*
 * Tests MidrollAd with anchor ads turned on in AdSettings. One test fetches the anchors for
 * v_anchor and loads the type-5 roll slot. It then checks which /ping requests handlePing sends
 * for each item. The other test loads without any anchor request and runs the main looper for 11 s
 * to reach the load timeout. AdAnchorManager state and the anchor setting are reset around each
 * test.
 */
package com.tencent.ads.videoad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tencent.ads.Recorder;
import com.tencent.ads.StandInServer;
import com.tencent.ads.service.AdSettings;
import com.tencent.ads.v2.utils.AdAnchorManager;
import com.tencent.ads.v2.videoad.midroll.MidrollAd;
import com.tencent.ads.view.AdRequest;
import com.tencent.ads.view.ErrorCode;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MidrollAdTest {
    @Rule
    public final StandInServer server = new StandInServer();
    private final Recorder app = new Recorder();
    private MidrollAd ad;

    @Before
    public void setUp() throws Exception {
        AdAnchorManager.reset();
        AdSettings.getInstance().setAnchorAdEnabled(true);
        ad = new MidrollAd(RuntimeEnvironment.getApplication());
        ad.setAdListener(app);
    }

    @After
    public void tearDown() {
        AdAnchorManager.reset();
        AdSettings.getInstance().setAnchorAdEnabled(false);
    }

    /**
     * Only /ping requests, in server arrival order; report requests are filtered out.
     */
    private List<String> pings() {
        return server.requests().stream().filter(r -> r.startsWith("/ping")).collect(Collectors.toList());
    }

    @Test
    public void itemsFromRollSlotAndDueCreativePingsOnce() {
        boolean[] done = new boolean[1];
        AdAnchorManager.requestAd(new AdRequest("v_anchor", "c1", 1), new AdAnchorManager.RequestCallback() {
            public void onComplete() { done[0] = true; }
            public void onError(ErrorCode e) { done[0] = true; }
        });
        Recorder.waitFor(() -> done[0]);
        AdRequest request = new AdRequest("v_anchor", "c1", 5);
        ad.loadAd(request);
        Recorder.waitFor(() -> app.items != null);
        assertEquals("2001", app.items[0].getAdId());
        assertEquals("2002", app.items[1].getAdId());

        // Two calls for item 0 must yield exactly the api ping with t=0 and the sdk ping with t=3.
        // Item 1 with argument 2 then adds the api ping with t=2, and the total of 3 shows that
        // nothing repeats.
        ad.handlePing(request, 0, 3, true, false);
        ad.handlePing(request, 0, 4, true, false);
        String p = "/ping?kind=";
        List<String> due = Arrays.asList(p + "api&oid=2001&t=0", p + "sdk&oid=2001&t=3");
        Recorder.waitFor(() -> pings().size() >= 2);
        ad.handlePing(request, 1, 2, true, false);
        Recorder.waitFor(() -> pings().size() >= 3);
        // The first two pings may arrive in either order, so that pair is sorted before comparing.
        assertEquals(due, pings().subList(0, 2).stream().sorted().collect(Collectors.toList()));
        assertEquals(Arrays.asList(p + "api&oid=2002&t=2"), pings().subList(2, 3));
        assertEquals(3, pings().size());
    }

    @Test
    public void timeoutBeforeResponseSkips() {
        ad.loadAd(new AdRequest("v_anchor", "c1", 5));
        // 11 s of looper time without an anchor request must fail with 101 and then finish slot 5,
        // in that order and with no other events.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(Arrays.asList("failed:101", "finished:5"), app.events);
    }
}
