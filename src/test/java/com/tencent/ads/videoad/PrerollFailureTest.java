package com.tencent.ads.videoad;

import static org.junit.Assert.assertEquals;

import com.tencent.ads.Recorder;
import com.tencent.ads.v2.videoad.preroll.PrerollAdView;
import com.tencent.ads.view.AdRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PrerollFailureTest {

    @Test
    public void nullRequestAndMiniViewFailWithTheirCodes() {
        Recorder app = new Recorder();
        PrerollAdView view = new PrerollAdView(RuntimeEnvironment.getApplication());
        view.setAdListener(app);
        view.loadAd(null);
        Recorder.waitFor(() -> true);
        assertEquals(Arrays.asList("failed:113"), app.events);

        Recorder mini = new Recorder();
        PrerollAdView miniView = new PrerollAdView(RuntimeEnvironment.getApplication());
        miniView.setAdListener(mini);
        miniView.setMiniView(true);
        miniView.loadAd(new AdRequest("v_preroll", "c1", 1));
        Recorder.waitFor(() -> true);
        assertEquals(Arrays.asList("failed:121"), mini.events);
    }
}
