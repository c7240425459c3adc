package com.syrovik.androidsdk.recorder;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/**
 * Reports the elapsed time in milliseconds every UPDATE_INTERVAL on the main thread. Paused time
 * does not count, and seekTo moves the elapsed time to a position.
 */
public class FixedUpdateHandler {

    private static final long UPDATE_INTERVAL = 100;

    public interface Listener {
        void onUpdate(long elapsedMillis);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new ArrayList<>();
    private long startedAt;
    private long elapsedBeforeStart;
    private boolean running;

    private final Runnable update = new Runnable() {
        @Override
        public void run() {
            long elapsed = getElapsed();
            for (Listener listener : new ArrayList<>(listeners)) listener.onUpdate(elapsed);
            handler.postDelayed(this, UPDATE_INTERVAL);
        }
    };

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * Starts from 0, or goes on from where pause left it.
     */
    public void start() {
        if (running) return;
        running = true;
        startedAt = SystemClock.elapsedRealtime();
        handler.post(update);
    }

    public void pause() {
        if (!running) return;
        elapsedBeforeStart = getElapsed();
        running = false;
        handler.removeCallbacks(update);
    }

    public void stop() {
        running = false;
        elapsedBeforeStart = 0;
        handler.removeCallbacks(update);
    }

    public void seekTo(long millis) {
        elapsedBeforeStart = millis;
        startedAt = SystemClock.elapsedRealtime();
    }

    private long getElapsed() {
        return running ? elapsedBeforeStart + SystemClock.elapsedRealtime() - startedAt : elapsedBeforeStart;
    }
}
