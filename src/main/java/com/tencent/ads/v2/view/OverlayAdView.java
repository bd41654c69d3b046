/*
 * Shows a pill-shaped voice-command overlay on a video ad: a prompt with a highlighted keyword and
 * a round button at its right end, which the user long-presses to record speech. Touches on the
 * button go through handleTouch, which drives the shared DsrManager singleton (prepare, authorize,
 * startRecord, stopRecord). The manager answers through the DsrListener callbacks, which move the
 * view through PROMPT, RECOG_START, RECOG_RESULT and then RECOG_SUCCESS or RECOG_FAIL via
 * updateStatus. A main-looper Handler carries the delayed steps: auto-hiding the tip, running the
 * configured action after a success, and going back to the prompt after a failure. While
 * recording, the container paints a radial gradient whose reach follows the reported volume.
 * release must be called at the end to release the manager and unregister the connectivity
 * receiver.
 */
package com.tencent.ads.v2.view;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.adcore.tad.serverproxy.DsrServerProxy;
import com.tencent.adcore.tad.service.dsr.DsrListener;
import com.tencent.adcore.tad.service.dsr.DsrManager;
import com.tencent.adcore.utility.AdLog;
import com.tencent.adcore.utility.audio.RecordResult;
import com.tencent.ads.data.DsrInfo;
import com.tencent.ads.service.AdReporter;
import com.tencent.ads.service.ReportHolder;
import com.tencent.ads.utility.Utils;
import com.tencent.ads.v2.videoad.BaseVideoAd;
import com.tencent.ads.view.AdServiceHandler;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The constructor registers this instance with DsrManager.setDsrListener, so recording and
 * recognition results arrive through the overridden callbacks below, which post their view changes
 * with runOnMain.
 */
public class OverlayAdView extends FrameLayout implements DsrListener {

    /**
     * Player-side ad this overlay controls: paused when a long-press starts recording, resumed on
     * the action, failure, reset and activation paths, skipped or sent to its landing page by
     * startDsrAction, and asked to hide or show object 2.
     */
    BaseVideoAd videoAd;
    private AdServiceHandler serviceHandler;

    /**
     * Supplies the keyword, prefix and suffix shown in the prompt and the action that
     * startDsrAction runs after a successful recognition.
     */
    DsrInfo dsrInfo;

    /**
     * The pill background, a VolumeLayout holding the text area and the spacer; hideTip and
     * showTip scale it horizontally, and onDsrVolumeUpdate redraws it.
     */
    LinearLayout container;

    private FrameLayout textContainer;
    private LinearLayout hintLayout;
    private TextView promptText;
    private TextView hintText;
    private TextView analyzingText;
    private TextView resultText;
    private TextView wrongText;

    private ImageView dsrImage;
    private ImageView thinkingImage;
    private ImageView successImage;
    /**
     * A 3 dp white circle placed over the centre of the button image; only RECOG_RESULT makes it
     * visible.
     */
    ImageView dot;

    /**
     * Reserves a square, as wide as the container is high, at the right end of the pill, so the
     * texts end before the button image that sits over it.
     */
    private View spacer;
    /**
     * Added to this view rather than to container, so the button images stay put while container
     * scales in and out; stacks the thinking, microphone and success images.
     */
    private FrameLayout imageContainer;

    /**
     * True from the long-press start until release, a timeout, a new DOWN or resetView; the 5001
     * handler reads it so the tip is not hidden in the middle of a recording.
     */
    private boolean recording = false;
    /**
     * Starts true because container is laid out fully expanded before any animation runs; hideTip
     * and showTip flip it, and every status other than PROMPT forces it to true.
     */
    private boolean tipShown = true;
    /**
     * Frame delay handed to ValueAnimator on release.
     */
    public long frameDelay;
    /**
     * Latest level from onDsrVolumeUpdate; VolumeLayout divides it by 100 to get the fraction of
     * the gradient radius that is coloured, so a volume of 60 gives 0.6.
     */
    public double volume;
    /**
     * Paints the background pill in the manager's background colour.
     */
    public Paint fillPaint = new Paint();
    /**
     * Gets a fresh RadialGradient shader on each draw made in the RECOG_START state.
     */
    public Paint volumePaint = new Paint();
    /**
     * Set at the start of updateStatus; onRecordSuccess checks it so a recording that ends after
     * the view went back to PROMPT is not sent for recognition.
     */
    private DsrManager.DsrStatus currentStatus = DsrManager.DsrStatus.PROMPT;
    /**
     * Set at the end of updateStatus and read only by VolumeLayout.onDraw to decide whether to
     * paint the volume gradient; null until the constructor's first updateStatus.
     */
    private DsrManager.DsrStatus shownStatus;
    /**
     * Taken when the long-press recording starts; finishRecognition and finishWithError subtract
     * it to fill the report item's recordTime.
     */
    private long recordStartTime;
    /**
     * Taken in onRecordSuccess just before recognition starts; the finish methods subtract it to
     * fill recognizeTime.
     */
    private long recognizeStartTime;


    private ReportHolder reportHolder;
    /**
     * When the network is lost mid-session, resetRecording returns the view to the prompt and
     * resumes playback; the constructor registers this receiver and release unregisters it.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (android.net.ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                if (intent.getBooleanExtra(android.net.ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                    resetRecording();
                }
            }
        }
    };

    // 5000: run the recognized action, 5001: hide the tip, 5003: back to the prompt
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Auto-hide timer sent by showTip and by a PROMPT update, 5 seconds after the tip
            // opens; it is ignored while a recording runs on a prepared manager, and a later
            // PROMPT update arms it again.
            if (msg.what == 5001) {
                if (recording && DsrManager.getInstance().isPrepared()) {
                    return;
                }
                hideTip();
            } else if (msg.what == 5000) {
                startDsrAction();
            } else if (msg.what == 5003) {
                resetView();
            }
        }
    };
    /**
     * Set by any MOVE in the gesture; on release it decides between the tap behaviour (toggle the
     * tip) and the drag or long-press behaviour.
     */
    private boolean moved = false;
    /**
     * Time of the last DOWN in milliseconds; cleared to 0 by onRecordTimeOut so the same held
     * finger cannot start a second recording.
     */
    private long pressTime;
    /**
     * Long-press threshold in milliseconds from the manager, compared against the time since
     * pressTime on each MOVE.
     */
    private int longPressTimeout;
    /**
     * Cached RECORD_AUDIO result; it is checked again on every DOWN and on any event while it is
     * still false, and the permission callback sets it on success.
     */
    private boolean hasRecordPermission = false;
    /**
     * Number of coloured bands in the volume gradient; createColors and createPositions both size
     * their arrays from it so they stay the same length.
     */
    private int volumeSteps;
    /**
     * Band colours built once in the constructor as pairs, followed by a transparent pair; see
     * createColors.
     */
    private int[] volumeColors;
    
    /**
     * 长按开始前，是否显示提示框
     */
    private boolean tipShownAtDown = false;

    /**
     * Builds the view tree, applies sizes for the given screen mode, enters PROMPT, and hooks this
     * view up to the manager and to connectivity broadcasts; holder.dsrReport may be null, and
     * every report write checks it first.
     */
    public OverlayAdView(Context context, DsrInfo dsrInfo, boolean isFullScreen, ReportHolder holder, BaseVideoAd videoAd,
                         AdServiceHandler serviceHandler) {
        super(context);
        this.videoAd = videoAd;
        this.serviceHandler = serviceHandler;
        this.dsrInfo = dsrInfo;
        this.reportHolder = holder;

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
        // Clears any shader so the pill is filled with the plain background colour.
        fillPaint.setShader(null);
        fillPaint.setColor(DsrManager.getInstance().getBackgroundColor());

        volumePaint.setStyle(Paint.Style.FILL);
        volumePaint.setAntiAlias(true);

        initViews(context);
        applySizes(isFullScreen);

        // With tipShown already true, entering PROMPT here only arms the 5-second auto-hide of the
        // tip.
        updateStatus(DsrManager.DsrStatus.PROMPT);
        // The overlay stays hidden when the manager can neither authorize nor is already
        // authorized; onAuthorized makes it visible once authorization succeeds.
        if (!DsrManager.getInstance().canAuthorize() && !DsrManager.getInstance().isAuthorized()) {
            setVisibility(View.INVISIBLE);
        }
        // Object 2 of the ad is hidden while the overlay exists; release shows it again under the
        // same condition.
        if (DsrManager.getInstance().shouldHideObject()) {
            videoAd.setObjectViewable(2, false);
        }
        longPressTimeout = DsrManager.getInstance().getLongPressTime();
        volumeSteps = DsrManager.getInstance().getVolumeLevels();
        // Colours run from the volume start colour to the end colour over volumeSteps bands; the
        // log line below prints the result for checking.
        volumeColors = createColors(DsrManager.getInstance().getVolumeStartColor(),
                DsrManager.getInstance().getVolumeEndColor(), volumeSteps);
        AdLog.debug("dsr volumeColors:" + Arrays.toString(volumeColors));
        DsrManager.getInstance().setDsrListener(this);
        // Registration failures are swallowed, and release wraps unregistering the same way, so
        // either call can fail without breaking the ad.
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(connectivityReceiver, intentFilter);
        } catch (Throwable e) {
        }
    }

    /**
     * Builds the colour array for the volume RadialGradient: each band colour appears twice so the
     * bands have hard edges, and the last pair is 0 (transparent). Example with n = 3, start
     * 0xFF000000 and end 0xFF0000FF: only blue changes, deltaBlue = 255 / 2 = 127, giving bands
     * 0xFF000000, 0xFF00007F and 0xFF0000FE and the array [c0, c0, c1, c1, c2, c2, 0, 0]. With n
     * of 0 or 1 the array has four entries, start then end or start twice, followed by two zeros.
     */
    private int[] createColors(int start, int end, int n) {
        int[] colors;
        if (n == 0) {
            colors = new int[2 * 2];
            colors[0] = start;
            colors[1] = end;
        } else if (n == 1) {
            colors = new int[2 * 2];
            colors[0] = start;
            colors[1] = start;
        } else {
            colors = new int[n * 2 + 2];
            // Each channel is isolated by shifting it to the top byte and then shifting it down
            // unsigned, so alpha is read as 0 to 255 instead of as a negative value; the step is
            // the channel difference divided by n - 1.
            int deltaAlpha = ((end >>> (8 * 3)) - (start >>> (8 * 3))) / (n - 1);
            int deltaRed = (((end << 8) >>> (8 * 3)) - ((start << 8) >>> (8 * 3))) / (n - 1);
            int deltaGreen = (((end << (8 * 2)) >>> (8 * 3)) - ((start << (8 * 2)) >>> (8 * 3))) / (n - 1);
            int deltaBlue = (((end << (8 * 3)) >>> (8 * 3)) - ((start << (8 * 3)) >>> (8 * 3))) / (n - 1);
            for (int i = 0; i < n; i++) {
                // Integer division truncates toward zero, so each channel of start plus step times
                // i stays between the start and end values of that channel; adding the shifted
                // steps to start therefore never carries into or borrows from a neighbouring
                // channel, even when a step is negative.
                colors[i * 2 + 1] =
                        start + ((deltaAlpha * i) << (8 * 3)) + ((deltaRed * i) << (8 * 2))
                                + ((deltaGreen * i) << 8)
                                + deltaBlue * i;
                colors[i * 2] = colors[i * 2 + 1];
            }
            // The trailing transparent pair leaves the part of the pill beyond the current volume
            // unpainted.
            colors[n * 2] = 0;
            colors[n * 2 + 1] = 0;
        }
        return colors;
    }

    /**
     * Builds the stop positions that match createColors: band i ends at i times rate / n, and the
     * previous band's end is nudged out by one pixel's fraction of the width. Example with width
     * 300, rate 0.6 and n 3: d = 0.2 and base is about 0.0033, giving [0, 0.2033, 0.2, 0.4033,
     * 0.4, 0.6033, 0.6, 1]. With n of 0 or 1 the result is [0, rate, rate, 1], a single band up to
     * rate and then transparent.
     */
    private float[] createPositions(int width, float rate, int n) {
        float[] offsets;
        if (n == 0 || n == 1) {
            offsets = new float[2 * 2];
            offsets[0] = 0;
            offsets[1] = rate;
            offsets[2] = rate;
            offsets[3] = 1;
        } else {
            offsets = new float[n * 2 + 2];
            float d = rate / (n * 1.0f);
            float base = 1.0f / (width * 1.0f);
            for (int i = 1; i < n + 1; i++) {
                offsets[i * 2 - 1] = i * d + base;
                offsets[i * 2] = i * d;
            }
            offsets[0] = 0;
            offsets[n * 2 + 1] = 1;
        }
        return offsets;

    }

    /**
     * Handles touches on the microphone image. A tap toggles the tip. Holding and moving for
     * longPressTimeout starts a recording and pauses the ad, and lifting the finger stops the
     * recording so recognition can follow in the callbacks. It always returns true so the image
     * keeps receiving the rest of the gesture.
     */
    private boolean handleTouch(MotionEvent touchEvent) {
        // On DOWN the permission is checked again every time; without it the DOWN only asks for
        // the permission and is consumed, so no gesture state is set up.
        if (!hasRecordPermission || touchEvent.getAction() == MotionEvent.ACTION_DOWN) {
            hasRecordPermission = serviceHandler.checkPermission(Utils.CONTEXT, Manifest.permission.RECORD_AUDIO);
            if (!hasRecordPermission && touchEvent.getAction() == MotionEvent.ACTION_DOWN) {
                requestRecordPermission();
                return true;
            }
        }
        switch (touchEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
            	// Remembers whether the tip was open when this press began, so a drag that never
            	// records can close it again on release.
            	tipShownAtDown = tipShown;
                AdLog.debug(getClass().getName(),
                        "dsr handle down: startRecord[" + recording + "]isPrepared[" + DsrManager.getInstance().isPrepared()
                                + "]tipShow[" + tipShown + "]");
                // Stops parents from taking the gesture, so moves reach this view during the long
                // press; it is allowed again on UP or CANCEL.
                requestDisallowInterceptTouchEvent(true);
                pressTime = System.currentTimeMillis();
                moved = false;
                handler.removeMessages(5001);
                // A new press while the manager is still recording abandons that recording and
                // returns to the prompt.
                if (DsrManager.getInstance().isRecording()) {
                    updateStatus(DsrManager.DsrStatus.PROMPT);
                    recording = false;
                    DsrManager.getInstance().stopRecord(false);
                }
                // Prepares and authorizes on the press itself, so the manager has the whole
                // long-press delay to get ready before startRecord.
                if (!DsrManager.getInstance().isPrepared()) {
                    DsrManager.getInstance().prepare();
                }
                if (DsrManager.getInstance().canAuthorize() && !DsrManager.getInstance().isAuthorized()) {
                    DsrManager.getInstance().authorize();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                AdLog.debug(getClass().getName(),
                        "dsr handle up: startRecord[" + recording + "]isPrepared[" + DsrManager.getInstance().isPrepared()
                                + "]tipShow[" + tipShown + "]isMoved[" + moved + "]");
                requestDisallowInterceptTouchEvent(false);
                // After a drag without a recording, the tip goes back to how it was at DOWN; MOVE
                // had opened it.
                if (moved) {
                    moved = false;
                    if (!recording) {
                        if (tipShownAtDown) {
                            hideTip();
                        }
                    }
                } else {
                    // A plain tap with no MOVE toggles the tip.
                    if (tipShown) {
                        hideTip();
                    } else {
                        showTip();
                    }
                }
                // Lifting the finger ends a running recording with stopRecord(true);
                // onRecordSuccess or onRecordFailed then reports the outcome.
                if (recording) {
                    recording = false;
                    DsrManager.getInstance().stopRecord(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                moved = true;
                // Any movement opens the tip so the prompt is visible while the user holds the
                // button.
                if (!tipShown) {
                    showTip();
                }
                // The pressTime > 0 check skips a MOVE that arrives before any DOWN has set the
                // press time, or after a recording timed out. Playback is paused for the recording
                // and resumed later by startDsrAction, resetRecording, finishWithError, deactivate
                // or activate.
                if (pressTime > 0 && System.currentTimeMillis() - pressTime >= longPressTimeout && !recording) {
                    recording = true;
                    handler.removeMessages(5001);
                    // Report code 10701 is sent and a new report item is opened at the current
                    // playback position; recordStartTime is only set when a report exists.
                    if (reportHolder.dsrReport != null) {
                        AdReporter.reportDsr(reportHolder.dsrReport.adId + "", "10701");
                        reportHolder.dsrReport.longPressCount++;
                        recordStartTime = System.currentTimeMillis();
                        reportHolder.dsrReport.startItem(videoAd.getPlayedPosition());
                    }
                    videoAd.pause();
                    DsrManager.getInstance().startRecord(true);
                    updateStatus(DsrManager.DsrStatus.RECOG_START);
                }
                break;
        }
        return true;
    }

    private void requestRecordPermission() {
        Context context = getContext();
        if(!(context instanceof Activity)){
            if(videoAd != null){
                context = videoAd.getContext();
            }
        }
        if(!(context instanceof Activity)){
            context = Utils.getActivity(this);
        }
        // Success only sets the cached flag; the user has to press again to start a recording, and
        // failure or cancel leave the flag false, so the next DOWN asks again.
        serviceHandler.requestPermission((Activity) context, Manifest.permission.RECORD_AUDIO, new AdServiceHandler
                .PermissionHandler() {
            @Override
            public void fail() {
            }

            @Override
            public void success() {
                hasRecordPermission = true;
            }

            @Override
            public void cancel() {
            }
        });
    }

    /**
     * Posts a full return to PROMPT that also clears recording and abandons any recording in the
     * manager with stopRecord(false); the handler's 5003 message lands here.
     */
    final void resetView() {

        runOnMain(new Runnable() {

            @Override
            public void run() {
                updateStatus(DsrManager.DsrStatus.PROMPT);
                recording = false;
                DsrManager.getInstance().stopRecord(false);
            }
        });

    }

    /**
     * Posted after recognize is called, so it runs after the guarded RECOG_START switch that
     * onRecordSuccess posted just before it.
     */
    private void showThinking() {
        runOnMain(new Runnable() {

            @Override
            public void run() {
                updateStatus(DsrManager.DsrStatus.RECOG_RESULT);
            }
        });
    }

    /**
     * Runs the configured action after a successful recognition: skip resumes and skips the ad,
     * page_landing resumes, opens the landing page and returns to PROMPT, and any other action
     * leaves the view in RECOG_SUCCESS without resuming.
     */
    final void startDsrAction() {
        AdLog.debug(getClass().getName(), "dsr start action");
        switch (dsrInfo.action) {
            case skip:
                videoAd.resume();
                videoAd.skipAd(false);
                break;
            case page_landing:
                videoAd.resume();
                videoAd.viewMore("");
                updateStatus(DsrManager.DsrStatus.PROMPT);
                break;
            default:
                break;
        }
        // Code 10703 is reported whenever a report exists, including for actions that did nothing.
        if (reportHolder.dsrReport != null) {
            AdReporter.reportDsr(reportHolder.dsrReport.adId + "", "10703");
        }
    }

    /**
     * Collapses container horizontally to nothing over 300 ms, around the centre of the button at
     * its right end, so the pill seems to shrink into the button; fillAfter keeps it collapsed
     * afterwards. With no views yet it returns early and tipShown is left as it was.
     */
    final void hideTip() {
        AdLog.debug(getClass().getName(), "dsr tip hide:tipShow[" + tipShown + "]");
        if (container == null || imageContainer == null) {
            return;
        }
        tipShown = false;
        container.clearAnimation();
        Animation dismissAnimation = new ScaleAnimation(1.0f, 0f, 1.0f, 1.0f, Animation.ABSOLUTE, container
                .getWidth
                        () - imageContainer.getWidth() / 2, Animation.ABSOLUTE, container.getHeight() / 2);
        dismissAnimation.setFillAfter(true);
        dismissAnimation.setDuration(300);
        container.startAnimation(dismissAnimation);
    }

    /**
     * Expands container back from zero width around the same pivot as hideTip. The 5-second
     * auto-hide is scheduled before the null check, so it is armed even when the views are
     * missing.
     */
    final void showTip() {
        AdLog.debug(getClass().getName(), "dsr show tip:tipShow[" + tipShown + "]");
        handler.sendEmptyMessageDelayed(5001, 5000);
        if (container == null || imageContainer == null) {
            return;
        }
        tipShown = true;
        container.clearAnimation();
        Animation animation = new ScaleAnimation(0, 1, 1, 1, Animation.ABSOLUTE, container.getWidth() - imageContainer
                .getWidth() / 2, Animation.ABSOLUTE, container.getHeight() / 2);
        animation.setFillAfter(true);
        animation.setDuration(300);
        container.startAnimation(animation);
    }


    @Override
    public void onDsrVolumeUpdate(double volume) {
        this.volume = volume;
        AdLog.debug(getClass().getName(), "record volume update:" + volume);
        container.postInvalidate();
    }

    /**
     * Ends the overlay: records the authorization time in the report once, releases the manager,
     * hands frameDelay back to ValueAnimator, unregisters the connectivity receiver, and shows
     * object 2 again if the constructor had hidden it.
     */
    public void release() {
        if (reportHolder.dsrReport != null) {
            if (reportHolder.dsrReport.authorizeTime == 0) {
                reportHolder.dsrReport.authorizeTime = DsrManager.getInstance().getAuthorizeTime();
            }
        }
        DsrManager.getInstance().release();
        ValueAnimator.setFrameDelay(frameDelay);
        try {
            if (getContext() != null) {
                getContext().unregisterReceiver(connectivityReceiver);
            }
        } catch (Throwable e) {
        }
        if (DsrManager.getInstance().shouldHideObject()) {
            runOnMain(new Runnable() {

                @Override
                public void run() {
                    videoAd.setObjectViewable(2, true);
                }
            });
        }
    }

    @Override
    public void onAuthorized(boolean isAuthorized) {
        if (isAuthorized && getVisibility() != View.VISIBLE) {
            runOnMain(new Runnable() {

                @Override
                public void run() {
                    setVisibility(View.VISIBLE);
                }
            });
        }
    }

    @Override
	public void onRecordSuccess(RecordResult recordResult, byte[] speexData) {
		AdLog.debug(getClass().getName(),"onRecordSuccess");
		if (currentStatus != DsrManager.DsrStatus.PROMPT){
			recognizeStartTime = System.currentTimeMillis();
			runOnMain(new Runnable() {
				@Override
				public void run() {
					if (currentStatus == DsrManager.DsrStatus.RECOG_START) {
						updateStatus(DsrManager.DsrStatus.RECOG_RESULT);
					}
				}
			});
			DsrManager.getInstance().recognize(recordResult, speexData);
			showThinking();
		}
    }

    @Override
    public void onRecordFailed(final String recorderType, final String msg) {
        AdLog.debug(getClass().getName(), "onRecordFailed");
        resetRecording();
        AdReporter.reportError("recognize error: " + recorderType + "_" + msg);
    }

    @Override
    public void onDsrFailed(String errorCode, String msg) {
        AdLog.debug(getClass().getName(), "onDsrFailed");
        finishWithError("", errorCode + ":" + msg);
        AdReporter.reportError("recognize error: " + errorCode + "_" + msg);
    }


    @Override
    public void onDsrFinished(final ArrayList<DsrServerProxy.DsrResult> results) {
        AdLog.debug(getClass().getName(), "onDsrFinished");
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (results != null && !results.isEmpty()) {
                    finishRecognition(1);
                } else {
                    finishWithError("", "");
                }
            }
        });

    }

    /**
     * Ends the recording with stopRecord(true), the same call used when the finger lifts. The
     * press time is cleared, so a finger still held does not start another recording.
     */
    @Override
    public void onRecordTimeOut() {
        recording = false;
        pressTime = 0;
        DsrManager.getInstance().stopRecord(true);
    }

    /**
     * The PROMPT update is posted, playback resumes at once, and 1 second later resetView clears
     * recording and stops the manager's recorder.
     */
    private void resetRecording() {
        runOnMain(new Runnable() {

            @Override
            public void run() {
                updateStatus(DsrManager.DsrStatus.PROMPT);
            }
        });
        videoAd.resume();
        handler.sendEmptyMessageDelayed(5003, 1000);
    }

    /**
     * Marks the current report item as successful with the given end reason and the elapsed record
     * and recognition times, shows RECOG_SUCCESS, runs the action 600 ms later through message
     * 5000, and reports code 10702.
     */
    private void finishRecognition(int endReason) {
        if (reportHolder.dsrReport != null) {
            reportHolder.dsrReport.successCount++;
            if (reportHolder.dsrReport.currentItem != null) {
                reportHolder.dsrReport.currentItem.recordTime = System.currentTimeMillis() - recordStartTime;
                reportHolder.dsrReport.currentItem.recognizeTime = System.currentTimeMillis() - recognizeStartTime;
                reportHolder.dsrReport.currentItem.endReason = endReason;
                reportHolder.dsrReport.currentItem.result = 1;
            }
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                updateStatus(DsrManager.DsrStatus.RECOG_SUCCESS);
            }
        });
        handler.sendEmptyMessageDelayed(5000, 600);
        if (reportHolder.dsrReport != null) {
            AdReporter.reportDsr(reportHolder.dsrReport.adId + "", "10702");
        }

    }

    /**
     * Marks the current report item as failed with end reason 0, shows RECOG_FAIL, resumes
     * playback and schedules the return to PROMPT 1 second later; the two string parameters are
     * not read.
     */
    private void finishWithError(String result, String showText) {
        if (reportHolder.dsrReport != null) {
            if (reportHolder.dsrReport.currentItem != null) {
                reportHolder.dsrReport.currentItem.recordTime = System.currentTimeMillis() - recordStartTime;
                reportHolder.dsrReport.currentItem.recognizeTime = System.currentTimeMillis() - recognizeStartTime;
                reportHolder.dsrReport.currentItem.endReason = 0;
                reportHolder.dsrReport.currentItem.result = 0;
            }
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                updateStatus(DsrManager.DsrStatus.RECOG_FAIL);
            }
        });
        videoAd.resume();
        handler.sendEmptyMessageDelayed(5003, 1000);
    }

    /**
     * Cancels a pending action so it cannot run after the overlay is deactivated, deactivates the
     * manager, resumes playback and posts hideTip.
     */
    public void deactivate() {
        AdLog.debug(getClass().getName(), "dsr deactive");
        handler.removeMessages(5000);
        DsrManager.getInstance().deactivate();
        videoAd.resume();
        runOnMain(new Runnable() {
            @Override
            public void run() {
                hideTip();
            }
        });
    }

    /** No anchor yet: not attached to the player, so not full screen. */
    public void onNoAnchor() {
        applySizes(false);
    }

    /**
     * Only acts while the ad is attached to a parent; it resumes playback, then on the main thread
     * cancels the pending auto-hide, authorizes if possible and reopens the tip, which arms a new
     * 5-second hide.
     */
    public void activate() {
        if (videoAd == null || videoAd.getParent() == null) {
            return;
        }
        AdLog.debug(getClass().getName(), "dsr active");
        videoAd.resume();
        runOnMain(new Runnable() {
            @Override
            public void run() {
                handler.removeMessages(5001);
                if (DsrManager.getInstance().canAuthorize() && !DsrManager.getInstance().isAuthorized()) {
                    DsrManager.getInstance().authorize();
                }
                showTip();
            }
        });
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == View.INVISIBLE) {
            if (DsrManager.getInstance().isAuthorized()) {
                deactivate();
            }
        } else {
            activate();
        }
    }

    /**
     * Builds prefix + “keyword” + suffix and colours the keyword orange. Example: prefix "Say ",
     * keyword "go" and suffix " now" give "Say “go” now" with the span over indexes 5 to 7.
     * indexOf finds the first occurrence, so a keyword that also appears in the prefix colours
     * that earlier copy.
     */
    private SpannableString buildPromptText() {
        String text = dsrInfo.prefix + "“" + dsrInfo.keyword + "”" + dsrInfo.suffix;
        int start = text.indexOf(dsrInfo.keyword);
        int end = start + dsrInfo.keyword.length();
        SpannableString span = new SpannableString(text);
        span.setSpan(new ForegroundColorSpan(0xFFFF7000), start, end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;

    }


    /**
     * Shows exactly the views for the given status and hides the rest; a null status is only
     * logged. It touches views directly, so callers outside the main thread post it through
     * runOnMain.
     */
    public void updateStatus(final DsrManager.DsrStatus status) {
        AdLog.debug(getClass().getName(), "dsr status update:" + (status != null ? status.name() : "null"));
        if (status != null) {
            this.currentStatus = status;
            switch (status) {
                case PROMPT: {
                    analyzingText.setVisibility(View.GONE);
                    resultText.setVisibility(View.GONE);
                    wrongText.setVisibility(View.GONE);
                    successImage.setVisibility(View.GONE);
                    thinkingImage.setVisibility(View.GONE);
                    dot.setVisibility(View.GONE);

                    hintLayout.setVisibility(View.VISIBLE);
                    dsrImage.setVisibility(View.VISIBLE);

                    // Entering PROMPT restarts the auto-hide: it opens a closed tip, whose showTip
                    // arms the timer, or arms a fresh 5-second timer for an open one.
                    handler.removeMessages(5001);
                    if (!tipShown) {
                        showTip();
                    } else {
                        handler.sendEmptyMessageDelayed(5001, 5000);
                    }
                }
                break;
                case RECOG_START: {
                    analyzingText.setVisibility(View.GONE);
                    resultText.setVisibility(View.GONE);
                    wrongText.setVisibility(View.GONE);
                    successImage.setVisibility(View.GONE);
                    thinkingImage.setVisibility(View.GONE);
                    dot.setVisibility(View.GONE);

                    hintLayout.setVisibility(View.VISIBLE);
                    dsrImage.setVisibility(View.VISIBLE);
                    // The recognising and result states are shown inside the expanded pill, so the
                    // tip is counted as open without running the show animation.
                    tipShown = true;
                }
                break;
                case RECOG_RESULT: {
                    hintLayout.setVisibility(View.INVISIBLE);
                    resultText.setVisibility(View.GONE);
                    wrongText.setVisibility(View.GONE);
                    successImage.setVisibility(View.GONE);
                    dsrImage.setVisibility(View.GONE);
                    dot.setVisibility(View.VISIBLE);

                    analyzingText.setVisibility(View.VISIBLE);
                    thinkingImage.setVisibility(View.VISIBLE);
                    tipShown = true;

                }
                break;
                case RECOG_SUCCESS: {
                    hintLayout.setVisibility(View.INVISIBLE);
                    analyzingText.setVisibility(View.GONE);
                    wrongText.setVisibility(View.GONE);
                    dsrImage.setVisibility(View.GONE);
                    thinkingImage.setVisibility(View.GONE);
                    dot.setVisibility(View.GONE);

                    resultText.setVisibility(View.VISIBLE);
                    successImage.setVisibility(View.VISIBLE);
                    tipShown = true;
                }
                break;
                case RECOG_FAIL: {
                    hintLayout.setVisibility(View.INVISIBLE);
                    analyzingText.setVisibility(View.GONE);
                    resultText.setVisibility(View.GONE);
                    dsrImage.setVisibility(View.GONE);
                    successImage.setVisibility(View.GONE);
                    dot.setVisibility(View.GONE);

                    wrongText.setVisibility(View.VISIBLE);
                    thinkingImage.setVisibility(View.VISIBLE);
                    tipShown = true;
                }
                break;
            }
            // Marks the status VolumeLayout draws for; requestLayout lets the tip resize to
            // whichever text is now visible.
            shownStatus = status;
            requestLayout();

        }
    }

    /**
     * Builds the tree: this FrameLayout holds container on the right and vertically centred, then
     * imageContainer, then dot, added in that order so dot draws over the button images. container
     * holds textContainer with all the texts stacked, and the spacer that reserves room under the
     * button.
     */
    private void initViews(Context context) {
        container = new VolumeLayout(context);
        // LinearLayout skips onDraw by default; without this call VolumeLayout would draw neither
        // the pill nor the volume gradient.
        container.setWillNotDraw(false);
        container.setOrientation(LinearLayout.HORIZONTAL);
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        containerParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        addView(container, containerParams);

        textContainer = new FrameLayout(context);
        LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        container.addView(textContainer, textLayoutParams);

        initHintViews(context, textContainer);
        initResultViews(context, textContainer);


        spacer = new View(context);
        LinearLayout.LayoutParams spacerLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams
                .MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        container.addView(spacer, spacerLayoutParams);


        initImageViews(context);


        // An oval drawable in opaque white becomes the round dot; applySizes gives it its 3 dp
        // size and its margins.
        ShapeDrawable sd = new ShapeDrawable(new OvalShape());

        sd.getPaint().setColor(0xffffffff);
        dot = new ImageView(context);
        dot.setBackgroundDrawable(sd);
        FrameLayout.LayoutParams pointViewParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams
                .WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pointViewParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        addView(dot, pointViewParams);
    }

    /**
     * The hint group stacks the prompt with its highlighted keyword above the gesture hint text;
     * both are centred in the text area.
     */
    private void initHintViews(Context context, FrameLayout container) {
        hintLayout = new LinearLayout(context);
        hintLayout.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams hintLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        hintLayoutParams.gravity = Gravity.CENTER;
        container.addView(hintLayout, hintLayoutParams);

        promptText = new TextView(context);
        promptText.setText(buildPromptText());
        promptText.setTextColor(Color.WHITE);
        LinearLayout.LayoutParams promptTextParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams
                .WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        promptTextParams.gravity = Gravity.CENTER_HORIZONTAL;
        hintLayout.addView(promptText, promptTextParams);


        hintText = new TextView(context);
        hintText.setText("长按说话 松开识别");
        hintText.setTextColor(0x99ffffff);
        LinearLayout.LayoutParams hintTextParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        hintTextParams.gravity = Gravity.CENTER_HORIZONTAL;
        hintLayout.addView(hintText, hintTextParams);
    }

    /**
     * All three result texts share the centre of the text area; updateStatus keeps at most one of
     * them visible, and resultText repeats the keyword in the same orange as the prompt.
     */
    private void initResultViews(Context context, FrameLayout container) {
        analyzingText = new TextView(context);
        analyzingText.setText("分析中，请稍等......");
        analyzingText.setTextColor(Color.WHITE);
        analyzingText.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams analyzingParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        analyzingParams.gravity = Gravity.CENTER;
        container.addView(analyzingText, analyzingParams);


        resultText = new TextView(context);
        resultText.setText(dsrInfo.keyword);
        resultText.setTextColor(0xffff7000);
        FrameLayout.LayoutParams resultTextParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        resultTextParams.gravity = Gravity.CENTER;
        container.addView(resultText, resultTextParams);


        wrongText = new TextView(context);
        wrongText.setText("说的不对哦，继续观看");
        wrongText.setTextColor(Color.WHITE);
        FrameLayout.LayoutParams wrongTextParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        wrongTextParams.gravity = Gravity.CENTER;
        container.addView(wrongText, wrongTextParams);

    }

    /**
     * The images are stacked in the order thinking, microphone, success, all filling
     * imageContainer. Only the microphone image takes touches, and it is GONE outside PROMPT and
     * RECOG_START, so gestures start only in those states.
     */
    private void initImageViews(Context context) {
        imageContainer = new FrameLayout(context);
        FrameLayout.LayoutParams imageLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        imageLayoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        addView(imageContainer, imageLayoutParams);

        thinkingImage = new ImageView(context);
        thinkingImage.setImageDrawable(Utils.drawableFromAssets("images/ad_dsr_thinking.png", Utils.sDensity));
        FrameLayout.LayoutParams thinkingImageParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams
                .MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        imageContainer.addView(thinkingImage, thinkingImageParams);

        dsrImage = new ImageView(context);
        dsrImage.setImageDrawable(Utils.drawableFromAssets("images/ad_dsr.png", Utils.sDensity));
        FrameLayout.LayoutParams dsrImageParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        imageContainer.addView(dsrImage, dsrImageParams);

        successImage = new ImageView(context);
        successImage.setImageDrawable(Utils.drawableFromAssets("images/ad_dsr_success.png", Utils.sDensity));
        FrameLayout.LayoutParams successImageParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        imageContainer.addView(successImage, successImageParams);


        dsrImage.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return handleTouch(event);
            }
        });
    }


    /**
     * Sets every size for small or full-screen playback by changing the existing layout params in
     * place; each block checks that the view and params exist and are of the expected type, so it
     * can run before or after initViews.
     */
    public void applySizes(boolean isFullScreen) {
        int dp_textMargin = 18;
        int dp_containerHeight;
        int sp_promptText;
        int sp_hintText;
        int dp_imageRightMargin;
        int dp_textRightPadding;
        int dp_promptTextBottomMargin;
        if (!isFullScreen) {
            // The small player scales everything by 1.2 and rounds: height 44 gives 53, prompt 12
            // gives 14, hint 10 gives 12, left margin 18 gives 22, and both right padding and
            // bottom margin 6 give 7. The image margin is 18 here and 17 in full screen.
            dp_containerHeight = Math.round(44 * 1.2f);
            sp_promptText = Math.round(12 * 1.2f);
            sp_hintText = Math.round(10 * 1.2f);
            dp_textMargin = Math.round(18 * 1.2f);
            dp_textRightPadding = Math.round(6 * 1.2f);
            dp_promptTextBottomMargin = Math.round(6 * 1.2f);
            dp_imageRightMargin = 18;
        } else {
            dp_imageRightMargin = 17;
            dp_containerHeight = 44;
            sp_hintText = 10;
            sp_promptText = 12;
            dp_promptTextBottomMargin = 6;
            dp_textRightPadding = 6;
        }

        if (container != null && container.getLayoutParams() != null && container.getLayoutParams() instanceof
                FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) container.getLayoutParams();
            params.height = Math.round(dp_containerHeight * Utils.sDensity);
            params.rightMargin = Math.round(dp_imageRightMargin * Utils.sDensity);
        }

        if (spacer != null && spacer.getLayoutParams() != null && spacer.getLayoutParams() instanceof
                LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) spacer.getLayoutParams();
            params.width = Math.round(dp_containerHeight * Utils.sDensity);
        }

        if (dot != null && dot.getLayoutParams() != null && dot.getLayoutParams() instanceof
                FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) dot.getLayoutParams();
            params.width = Math.round(3 * Utils.sDensity);
            params.height = Math.round(3 * Utils.sDensity);
            // Centres the 3 dp dot on the button. In full screen the right margin is 17 + (44 - 3)
            // / 2 = 37.5 dp and the bottom margin is (44 - 1.5) / 2 = 21.25 dp, both multiplied by
            // density and rounded.
            params.rightMargin = Math.round((dp_imageRightMargin + (dp_containerHeight - 3) / 2.0f) * Utils
                    .sDensity);
            params.bottomMargin = Math.round(((dp_containerHeight - 3 / 2.0f) / 2.0f) * Utils.sDensity);
        }

        if (textContainer != null) {
            // Only the horizontal padding is set; the top and bottom padding keep their current
            // values.
            textContainer.setPadding(Math.round(dp_textMargin * Utils.sDensity), textContainer.getPaddingTop(),
                    Math.round(dp_textRightPadding * Utils.sDensity), textContainer.getPaddingBottom());
        }

        applyHintSizes(sp_promptText, sp_hintText, dp_promptTextBottomMargin);
        applyTextSize(sp_promptText);
        applyImageSize(dp_containerHeight, dp_imageRightMargin);

    }

    private void applyHintSizes(int sp_promptText, int sp_hintText, int dp_promptTextBottomMargin) {
        if (promptText != null) {
            // The sp_ values are applied as dip, so the system font scale does not change them.
            promptText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sp_promptText);
            if(promptText.getLayoutParams()!=null && promptText.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams textParams = (LinearLayout.LayoutParams) promptText.getLayoutParams();
                textParams.bottomMargin = Math.round(dp_promptTextBottomMargin * Utils.sDensity);
            }
        }
        if (hintText != null) {
            hintText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sp_hintText);
        }
    }

    private void applyTextSize(int sp_promptText) {
        if (analyzingText != null) {
            analyzingText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sp_promptText);
        }
        if (resultText != null) {
            resultText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sp_promptText);
        }
        if (wrongText != null) {
            wrongText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sp_promptText);
        }

    }

    /**
     * Makes the button area a square the height of the pill, with the same right margin as
     * container, so the button sits at the pill's right end over the spacer; these values are
     * truncated, not rounded.
     */
    private void applyImageSize(int dp_containerHeight, int dp_imageRightMargin) {
        if (imageContainer != null && imageContainer.getLayoutParams() != null && imageContainer.getLayoutParams()
                instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) imageContainer.getLayoutParams();
            params.width = (int) (dp_containerHeight * Utils.sDensity);
            params.height = (int) (dp_containerHeight * Utils.sDensity);
            params.rightMargin = (int) (dp_imageRightMargin * Utils.sDensity);
        }
    }

    /**
     * Always posts, even when already on the main thread, so the runnable runs after the current
     * call returns; runnables posted one after another run in that order.
     */
    private void runOnMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Draws the rounded background and, while shownStatus is RECOG_START, a volume meter over it;
     * the layout's children are drawn after this by super.onDraw.
     */
    class VolumeLayout extends LinearLayout {
        public VolumeLayout(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.save();
            RectF rectf = new RectF(0, 0, getWidth(), getHeight());
            // A corner radius of half the height rounds the ends fully, which gives the pill
            // shape.
            canvas.drawRoundRect(rectf, getHeight() / 2, getHeight() / 2, fillPaint);
            if (shownStatus == DsrManager.DsrStatus.RECOG_START) {
                // The gradient is centred on the button and its radius reaches the left edge of
                // the pill; with volume 60, the coloured bands fill 60 percent of that radius and
                // the rest is transparent.
                float rate = (float) (volume / 100);
                int centerX = getWidth();
                if (imageContainer != null) {
                    centerX = centerX - imageContainer.getWidth() / 2;
                }
                RadialGradient shader = new RadialGradient(centerX,
                        getHeight() / 2, centerX, volumeColors, createPositions(getWidth(), rate, volumeSteps),
                        Shader
                                .TileMode.REPEAT);
                volumePaint.setShader(shader);
                canvas.drawRoundRect(rectf, getHeight() / 2, getHeight() / 2, volumePaint);
            }
            canvas.restore();
            super.onDraw(canvas);
        }
    }
}
