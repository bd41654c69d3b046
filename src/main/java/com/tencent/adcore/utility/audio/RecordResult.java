package com.tencent.adcore.utility.audio;

/** One finished microphone recording: 16-bit mono PCM. */
public class RecordResult {
    public final int duration;
    public final int sampleRate;
    public final int size;

    /** @param duration ms, @param size bytes */
    public RecordResult(int duration, int sampleRate, int size) {
        this.duration = duration;
        this.sampleRate = sampleRate;
        this.size = size;
    }
}
