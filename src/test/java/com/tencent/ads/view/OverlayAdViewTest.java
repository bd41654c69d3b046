package com.tencent.ads.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.adcore.tad.serverproxy.DsrServerProxy;
import com.tencent.adcore.tad.service.dsr.DsrManager;
import com.tencent.ads.Recorder;
import com.tencent.ads.StandInServer;
import com.tencent.ads.v2.videoad.preroll.PrerollAdView;
import com.tencent.ads.v2.view.OverlayAdView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.Predicate;

import stubs.DsrServer;

/** The voice overlay of v_preroll's first item (action skip) against the ad and recognition stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class OverlayAdViewTest {
    @Rule
    public final StandInServer server = new StandInServer();
    private final DsrServer dsr = new DsrServer();

    @After
    public void tearDown() {
        // The audio source is cleared after each test, so later tests never read this test's
        // samples.
        ShadowAudioRecord.clearSource();
        dsr.stop();
    }

    @Test
    public void heldMicIsRecognizedAndSkipsOrFailsAndPlaysOn() throws Exception {
        dsr.start();
        // Recognition requests go to the local DsrServer, which treats the samples' non-zero low
        // bytes as UTF-8 text.
        DsrServerProxy.setServerUrl(dsr.url());
        // RECORD_AUDIO is granted up front, so the handler's checkPermission passes.
        // requestPermission only calls fail on its handler.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Recorder app = new Recorder();
        app.position = 1000;
        PrerollAdView ad = new PrerollAdView(activity);
        ad.setAdListener(app);
        ad.setAdServieHandler(new AdServiceHandler() {
            public boolean checkPermission(Context c, String p) {
                return c.checkCallingOrSelfPermission(p) == PackageManager.PERMISSION_GRANTED;
            }
            public void requestPermission(Activity a, String p, PermissionHandler h) { h.fail(); }
            public void onAdPlayFinished(String adId) { }
        });
        ad.loadAd(new AdRequest("v_preroll", "c1", 1));
        ad.attachTo(activity.findViewById(android.R.id.content));
        // The test waits until an OverlayAdView appears anywhere in the ad's view tree.
        Recorder.waitFor(() -> find(ad, v -> v instanceof OverlayAdView) != null);
        // The mic is the first view, depth first, that has a touch listener.
        View mic = find(ad, v -> shadowOf(v).getOnTouchListener() != null);

        // The stub's UTF-8 decode of these low bytes fails, so it answers with empty results.
        speak(mic, new short[] {0xff, 0xfe, 0xff});   // noise, not UTF-8 text
        Recorder.waitFor(() -> app.has("resume"));
        assertEquals(View.GONE, mic.getVisibility());   // RECOG_FAIL, resumed
        // One second of main-looper time passes while the mic stays hidden after a failure. Then
        // the mic should show again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, mic.getVisibility());   // back to PROMPT
        // The ad paused for the recording, then resumed, and is still playing and unfinished.
        assertTrue(app.has("pause") && ad.isPlaying() && !app.has("finished:1"));

        // Held past the longest recording: the time-out sends it, and moving the finger still
        // held starts no other.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
                Arrays.fill(buf, off, off + size, (short) 0xff);
                return size;
            }
        });
        // Events are cleared so the next wait sees only this round's resume.
        app.events.clear();
        press(mic);
        Recorder.waitFor(() -> app.has("resume"));   // sent at the time-out, not recognized
        touch(mic, MotionEvent.ACTION_MOVE);
        touch(mic, MotionEvent.ACTION_UP);
        // Two long presses so far: the first speak and this press. The move and the release after
        // the time-out did not add one.
        assertEquals(2, ad.mAdMonitor.dsrReport.longPressCount);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Each UTF-8 byte of "skip" becomes one sample with a zero high byte. The stub's low-byte
        // reading gives back exactly "skip".
        byte[] word = "skip".getBytes(StandardCharsets.UTF_8);
        short[] samples = new short[word.length];
        for (int i = 0; i < word.length; i++) samples[i] = word[i];
        speak(mic, samples);
        Recorder.waitFor(() -> ad.mAdMonitor.dsrReport.successCount == 1);   // RECOG_SUCCESS
        assertFalse(app.has("finished:1"));
        // The finish comes only after 600 ms of main-looper time, not on the recognition itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(app.has("finished:1"));
        assertEquals(3, ad.mAdMonitor.dsrReport.longPressCount);
        Recorder.waitFor(() -> server.requests().toString().contains("code=10703"));
        // Codes 10701 and 10702 must appear in that order in the recorded requests.
        assertTrue(server.requests().toString().matches(".*code=10701.*code=10702.*"));
    }

    /** The viewer holds the mic past the long-press time while the app's microphone hears samples, then lets go. */
    private static void speak(View mic, short[] samples) throws Exception {
        // left is a one-element array, so the reader can count down the samples not yet delivered.
        // Reads copy from where the last one stopped and return 0 once all are delivered.
        int[] left = {samples.length};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
                int n = Math.min(size, left[0]);
                System.arraycopy(samples, samples.length - left[0], buf, off, n);
                left[0] -= n;
                return n;
            }
        });
        press(mic);
        // The finger is lifted only after the app has read every sample. An empty array is done at
        // once.
        Recorder.waitFor(() -> left[0] == 0);
        touch(mic, MotionEvent.ACTION_UP);
    }

    /** Holds the mic past the long-press time and moves the finger, which starts a recording. */
    private static void press(View mic) throws Exception {
        touch(mic, MotionEvent.ACTION_DOWN);
        // The sleep is real time, 50 ms past DsrManager's long-press time, before the move that
        // starts the recording.
        Thread.sleep(DsrManager.getInstance().getLongPressTime() + 50);
        touch(mic, MotionEvent.ACTION_MOVE);
    }

    private static void touch(View v, int action) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, at x = 1, y = 1, with no meta state.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    private static View find(View v, Predicate<View> p) {
        if (p.test(v)) return v;
        // The loop only runs for ViewGroups. It returns the first match found in pre-order, or
        // null when none matches.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), p);
            if (f != null) return f;
        }
        return null;
    }
}
