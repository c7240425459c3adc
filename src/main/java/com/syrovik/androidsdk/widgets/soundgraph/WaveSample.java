package com.syrovik.androidsdk.widgets.soundgraph;

/**
 * The microphone's peak amplitude (0..32767) at a time, in milliseconds from the start.
 */
public class WaveSample {

    private final long time;
    private final int amplitude;

    public WaveSample(long time, int amplitude) {
        this.time = time;
        this.amplitude = amplitude;
    }

    public long getTime() {
        return time;
    }

    public int getAmplitude() {
        return amplitude;
    }
}
