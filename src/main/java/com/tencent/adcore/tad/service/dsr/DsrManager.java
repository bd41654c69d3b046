/*
 * A singleton holding UI settings, one AudioRecord and at most one recording Session thread.
 * startRecord ends any current session, opens the recorder through prepare only when RECORD_AUDIO
 * is granted, and starts a Session. The Session reads 100 ms chunks into a byte buffer until
 * stopRecord, the time limit or a read error sets its end state. It then reports onRecordFailed,
 * or onRecordSuccess with the bytes for end 1. The host can pass those bytes to recognize, which
 * calls DsrServerProxy on the ThreadPools executor. release ends the session and frees the
 * recorder.
 */
package com.tencent.adcore.tad.service.dsr;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;

import com.tencent.adcore.tad.serverproxy.DsrServerProxy;
import com.tencent.adcore.utility.AdLog;
import com.tencent.adcore.utility.ThreadPools;
import com.tencent.adcore.utility.audio.RecordResult;
import com.tencent.ads.utility.Utils;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Voice commands: records the microphone (16 kHz mono PCM16, sent as recorded) on a background
 * thread and has the recognition server ({@link DsrServerProxy}) turn it into text. Authorization is
 * the RECORD_AUDIO permission; the host asks for it.
 */
public class DsrManager {
    public enum DsrStatus { PROMPT, RECOG_START, RECOG_RESULT, RECOG_SUCCESS, RECOG_FAIL }

    public static final int SAMPLE_RATE = 16000;
    private static final String TAG = "DsrManager";
    private static final DsrManager INSTANCE = new DsrManager();

    private int backgroundColor = 0x99000000;
    private int longPressTime = 300;
    private int volumeLevels = 5;
    private int volumeStartColor = 0x80ff7000;
    private int volumeEndColor = 0x20ff7000;
    private boolean hideObject;
    /**
     * Converted to a sample count when each session thread starts, so a change does not affect a
     * recording already running.
     */
    private int maxRecordTime = 5000;

    /**
     * These volatile fields are read by the session thread and the executor threads as well as by
     * callers.
     */
    private volatile DsrListener listener;
    private volatile AudioRecord recorder;
    private volatile Session session;
    /**
     * 0 until isAuthorized first sees the permission granted; release does not reset it.
     */
    private volatile long authorizeTime;

    public static DsrManager getInstance() {
        return INSTANCE;
    }

    public int getBackgroundColor() { return backgroundColor; }
    public void setBackgroundColor(int argb) { backgroundColor = argb; }
    /** ms a press must last before recording starts */
    public int getLongPressTime() { return longPressTime; }
    public void setLongPressTime(int ms) { longPressTime = ms; }
    public int getVolumeLevels() { return volumeLevels; }
    public void setVolumeLevels(int n) { volumeLevels = n; }
    public int getVolumeStartColor() { return volumeStartColor; }
    public int getVolumeEndColor() { return volumeEndColor; }
    public void setVolumeColors(int startArgb, int endArgb) { volumeStartColor = startArgb; volumeEndColor = endArgb; }
    public boolean shouldHideObject() { return hideObject; }
    public void setShouldHideObject(boolean hide) { hideObject = hide; }
    /** Longest recording in ms; reaching it calls onRecordTimeOut and ends the recording. */
    public void setMaxRecordTime(int ms) { maxRecordTime = ms; }

    public void setDsrListener(DsrListener l) {
        listener = l;
    }

    /** The app declares RECORD_AUDIO, so the permission can be granted. */
    public boolean canAuthorize() {
        // Reads the permissions the manifest requests; any exception, including one from a null
        // Utils.CONTEXT, gives false.
        Context c = Utils.CONTEXT;
        try {
            String[] req = c.getPackageManager().getPackageInfo(c.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions;
            return req != null && Arrays.asList(req).contains(Manifest.permission.RECORD_AUDIO);
        } catch (Exception e) {
            return false;
        }
    }

    /** RECORD_AUDIO is granted; the first time it is seen granted is the authorize time. */
    public boolean isAuthorized() {
        Context c = Utils.CONTEXT;
        // Checks against this process's pid and uid; a null context counts as not granted.
        boolean ok = c != null && c.checkPermission(Manifest.permission.RECORD_AUDIO, Process.myPid(),
                Process.myUid()) == PackageManager.PERMISSION_GRANTED;
        if (ok && authorizeTime == 0) {
            authorizeTime = System.currentTimeMillis();
        }
        return ok;
    }

    public void authorize() {
        // Requests nothing; it only reports the current grant to the listener.
        boolean ok = isAuthorized();
        DsrListener l = listener;
        if (l != null) {
            l.onAuthorized(ok);
        }
    }

    public long getAuthorizeTime() {
        return authorizeTime;
    }

    public boolean isPrepared() {
        return recorder != null;
    }

    /** Opens the microphone if the permission is granted. */
    public synchronized void prepare() {
        // Returns without change if a recorder is already open or the permission is missing;
        // callers check recorder afterwards.
        if (recorder != null || !isAuthorized()) {
            return;
        }
        // getMinBufferSize can return a negative error code. The max with SAMPLE_RATE / 5 (3200
        // bytes, 100 ms of 16-bit mono audio) keeps the size positive.
        int min = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        try {
            AudioRecord r = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(min, SAMPLE_RATE / 5));
            // A recorder that fails to initialize is released at once, leaving recorder null.
            if (r.getState() == AudioRecord.STATE_INITIALIZED) {
                recorder = r;
            } else {
                r.release();
            }
        } catch (Exception e) {
            AdLog.error(TAG, "prepare", e);
        }
    }

    public boolean isRecording() {
        Session s = session;
        // end stays 0 while the session thread is still reading.
        return s != null && s.end == 0;
    }

    /** @param reportVolume report the volume through onDsrVolumeUpdate while recording */
    public void startRecord(boolean reportVolume) {
        // Ends any earlier session first, so only one thread reads from the shared recorder.
        endSession();
        prepare();
        if (recorder == null) {
            DsrListener l = listener;
            if (l != null) {
                // Tells a missing permission apart from a recorder that failed to initialize.
                l.onRecordFailed("AudioRecord", isAuthorized() ? "init failed" : "no permission");
            }
            return;
        }
        // Every session reuses the same recorder; only release frees it.
        session = new Session(recorder, reportVolume);
        session.start();
    }

    /** @param deliver true: finish and deliver via onRecordSuccess; false: cancel */
    public void stopRecord(boolean deliver) {
        Session s = session;
        // Only the first stop counts: once end leaves 0, later calls cannot switch between
        // delivery and cancel.
        if (s != null && s.end == 0) {
            s.end = deliver ? 1 : 2;
        }
    }

    /** Sends the recording to the recognition server off the UI thread. */
    public void recognize(final RecordResult result, final byte[] data) {
        // The HTTP call blocks, so it runs on the pool, and the listener is read only when the
        // call completes.
        ThreadPools.getInstance().getExecutor().execute(() -> {
            String code;
            String msg;
            try {
                java.util.ArrayList<DsrServerProxy.DsrResult> list = DsrServerProxy.recognize(result, data);
                DsrListener l = listener;
                if (l != null) {
                    l.onDsrFinished(list);
                }
                // Returning here keeps a success from also reporting a failure.
                return;
            } catch (JSONException e) {
                // JSON errors are reported as parse. Every other exception, including the
                // IOException for a missing URL or a non-200 status, is reported as network.
                code = "parse";
                msg = e.getMessage();
            } catch (Exception e) {
                code = "network";
                msg = e.getMessage();
            }
            DsrListener l = listener;
            if (l != null) {
                l.onDsrFailed(code, msg);
            }
        });
    }

    public void deactivate() {
        stopRecord(false);
    }

    public synchronized void release() {
        endSession();
        // Cleared after the session has ended, so no callbacks follow a release.
        listener = null;
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    private void endSession() {
        Session s = session;
        if (s != null) {
            // Cancels first, then waits up to 500 ms for the thread to finish.
            stopRecord(false);
            try {
                s.join(500);
            } catch (InterruptedException ignored) {
            }
            session = null;
        }
    }

    /**
     * One recording. stopRecord writes end from other threads, and the thread writes it itself on
     * timeout or error.
     */
    private class Session extends Thread {
        final AudioRecord rec;
        final boolean reportVolume;
        /** 0 recording, 1 deliver, 2 cancel */
        volatile int end;

        Session(AudioRecord rec, boolean reportVolume) {
            super("dsr-record");
            this.rec = rec;
            this.reportVolume = reportVolume;
        }

        @Override
        public void run() {
            ByteArrayOutputStream pcm = new ByteArrayOutputStream();
            // 1600 shorts per read, which is 100 ms at 16 kHz.
            short[] buf = new short[SAMPLE_RATE / 10];
            // For example, 5000 ms * 16000 / 1000 = 80000 samples; the long cast keeps the product
            // from overflowing int.
            long maxSamples = (long) maxRecordTime * SAMPLE_RATE / 1000;
            long total = 0;
            String error = null;
            try {
                rec.startRecording();
                while (end == 0) {
                    int n = rec.read(buf, 0, buf.length);
                    // A negative count is an AudioRecord error code and ends the recording as a
                    // failure.
                    if (n < 0) {
                        error = "read error " + n;
                        break;
                    }
                    if (n == 0) {
                        // When no data is ready yet, it waits 10 ms instead of spinning.
                        Thread.sleep(10);
                        continue;
                    }
                    double sum = 0;
                    for (int i = 0; i < n; i++) {
                        // Writes little-endian 16-bit samples, low byte first; write keeps only
                        // the low 8 bits of its int.
                        pcm.write(buf[i]);
                        pcm.write(buf[i] >> 8);
                        sum += (double) buf[i] * buf[i];
                    }
                    total += n;
                    DsrListener l = listener;
                    if (reportVolume && l != null) {
                        // dB of the RMS amplitude, 0 dB..full scale (90.3 dB) as 0..100
                        double rms = Math.sqrt(sum / n);
                        // An RMS of 1000 gives 20*log10(1000) = 60 dB, reported as 60*100/90.31 ≈
                        // 66.4. An RMS of 32767 reaches about 100, and an RMS of 1 or less reports
                        // 0.
                        l.onDsrVolumeUpdate(rms <= 1 ? 0 : Math.min(100, 20 * Math.log10(rms) * 100 / 90.31));
                    }
                    // Checked after each chunk, so a recording can pass the limit by less than one
                    // read.
                    if (total >= maxSamples) {
                        if (l != null) {
                            l.onRecordTimeOut();
                        }
                        // A stop that was already requested wins; otherwise the timeout delivers
                        // the recording.
                        if (end == 0) {
                            end = 1;
                        }
                    }
                }
                rec.stop();
            } catch (Exception e) {
                error = String.valueOf(e.getMessage());
            }
            DsrListener l = listener;
            if (error != null) {
                // Marks the session as ended, so isRecording turns false after an error.
                end = 2;
                if (l != null) {
                    l.onRecordFailed("AudioRecord", error);
                }
            } else if (end == 1 && l != null) {
                byte[] data = pcm.toByteArray();
                // Duration comes from the sample count: 48000 samples give 3000 ms, and the byte
                // length is twice the sample count.
                l.onRecordSuccess(new RecordResult((int) (total * 1000 / SAMPLE_RATE), SAMPLE_RATE, data.length), data);
            }
        }
    }
}
