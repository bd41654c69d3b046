package com.tencent.ads.anchor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.tencent.ads.Recorder;
import com.tencent.ads.StandInServer;
import com.tencent.ads.data.AdItem;
import com.tencent.ads.data.AdTickerInfo;
import com.tencent.ads.service.AdReporter;
import com.tencent.ads.service.AdResponse;
import com.tencent.ads.v2.utils.AdAnchorManager;
import com.tencent.ads.view.AdRequest;
import com.tencent.ads.view.ErrorCode;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdAnchorManagerTest {
    @Rule
    public final StandInServer server = new StandInServer();
    private final Recorder app = new Recorder();
    /**
     * Callback outcomes in arrival order, as "complete" or "error:<code>"; the tests compare its
     * toString, so "[complete]" means exactly one completion and nothing else.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AdAnchorManager.reset();
    }

    @After
    public void tearDown() {
        AdAnchorManager.reset();
    }

    /**
     * Sends an anchor request of ad type 1 and blocks until a callback arrives; isRequesting must
     * be true right after requestAd returns and false once the callback has run.
     */
    private void request(String vid) {
        AdRequest request = new AdRequest(vid, "c1", 1);
        request.setAdListener(app);
        AdAnchorManager.requestAd(request, new AdAnchorManager.RequestCallback() {
            public void onComplete() { calls.add("complete"); }
            public void onError(ErrorCode e) { calls.add("error:" + e.getCode()); }
        });
        assertTrue(AdAnchorManager.isRequesting());
        Recorder.waitFor(() -> !calls.isEmpty());
        assertFalse(AdAnchorManager.isRequesting());
    }

    @Test
    public void tickersThenRollSlotResponseOnMainLooperAndItsReportPing() {
        request("v_anchor");
        assertEquals("[complete]", calls.toString());
        // sorted by open time: vertical (120 s) before roll (300 s); TSJ waits for the finish
        assertEquals(2, app.tickers.size());
        assertEquals(8, app.tickers.get(0).getType());
        assertEquals(5, app.tickers.get(1).getType());

        // A type-5 request at ZC index 0 is expected to yield items 2001 and 2002 in that order,
        // the first lasting 15000 ms.
        AdRequest roll = new AdRequest("v_anchor", "c1", 5);
        roll.setZCIndex(0);
        AdResponse[] got = new AdResponse[1];
        AdAnchorManager.createAdResponse(roll, new AdAnchorManager.ResponseListener() {
            public ErrorCode onResponse(AdResponse r) { return null; }
            public void onResponseSuccess(AdResponse r) {
                assertEquals(Looper.getMainLooper().getThread(), Thread.currentThread());
                got[0] = r;
            }
            public void onResponseError(AdResponse r, ErrorCode e) { calls.add("respError:" + e.getCode()); }
        });
        // Also stops on any second entry in calls, so a response error does not hang the test; the
        // next line then fails on the null response instead.
        Recorder.waitFor(() -> got[0] != null || calls.size() > 1);
        AdItem[] items = got[0].getAdItems();
        assertEquals(2, items.length);
        assertEquals("2001", items[0].getAdId());
        assertEquals("2002", items[1].getAdId());
        assertEquals(15000, items[0].getDuration());

        // the anchor report goes out; the item's own report was turned off
        AdReporter.ping(roll, 0, 1, true, false);
        Recorder.waitFor(() -> server.requests().contains("/report?kind=anchor&oid=2001"));
        assertFalse(server.requests().contains("/report?kind=exposure&oid=2001&soid=s2001"));
    }

    @Test
    public void noAdAndClosedPortFail() {
        // A type-7 QR ticker is set and a prior request is marked finished with null, so the
        // failing request that follows still delivers exactly one ticker to the app.
        AdAnchorManager.setQrCodeTickerInfo(new AdTickerInfo(7, 0, 0, 0));
        AdAnchorManager.notifyRequestFinished(null);
        request("v_none");
        assertEquals("[error:120]", calls.toString());
        // notifyRequestFailed hands the QR ticker over once the request had finished
        assertEquals(1, app.tickers.size());

        calls.clear();
        // The same vid that succeeded in the other test now fails with 102, so the code comes from
        // the closed port and not from the ad response.
        server.stop();
        request("v_anchor");
        assertEquals("[error:102]", calls.toString());
    }
}
