package com.syrovik.androidsdk.recorder;

/**
 * How loud the microphone is, from the recorder's peak amplitude (0..32767).
 */
public enum MicSoundLevel {
    NO_SOUND, LOW, NORMAL, HIGH;

    public static MicSoundLevel fromAmplitude(int amplitude) {
        if (amplitude <= 0) return NO_SOUND;
        if (amplitude < 1000) return LOW;
        if (amplitude < 20000) return NORMAL;
        return HIGH;
    }
}
