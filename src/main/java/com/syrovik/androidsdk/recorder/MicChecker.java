package com.syrovik.androidsdk.recorder;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

/**
 * Samples the recorder's peak amplitude twice a second while recording and reports the
 * microphone's level each time it changes.
 */
public class MicChecker {

    private static final long CHECK_INTERVAL = 500;

    public interface Callback {
        void microphoneHealth(MicSoundLevel level);
    }

    private final MediaRecorder recorder;
    private final Callback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MicSoundLevel lastLevel;

    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            MicSoundLevel level;
            try {
                level = MicSoundLevel.fromAmplitude(recorder.getMaxAmplitude());
            } catch (IllegalStateException e) {
                // The recorder stopped between two checks.
                return;
            }
            if (level != lastLevel && callback != null) {
                callback.microphoneHealth(level);
            }
            lastLevel = level;
            handler.postDelayed(this, CHECK_INTERVAL);
        }
    };

    public MicChecker(MediaRecorder recorder, Callback callback) {
        this.recorder = recorder;
        this.callback = callback;
    }

    public void start() {
        // The first call only resets the peak, so the first report covers one whole interval.
        if (recorder == null) return;
        recorder.getMaxAmplitude();
        handler.postDelayed(check, CHECK_INTERVAL);
    }

    public void stop() {
        handler.removeCallbacks(check);
    }
}
