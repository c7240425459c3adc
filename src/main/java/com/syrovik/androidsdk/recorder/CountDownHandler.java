package com.syrovik.androidsdk.recorder;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Counts whole seconds down to 0 on the main thread. Listeners hear every value, the starting one
 * at once and 0 last.
 */
public class CountDownHandler {

    public interface Listener {
        void onCount(int secondsLeft);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new ArrayList<>();
    private int secondsLeft;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            secondsLeft--;
            notifyListeners();
            if (secondsLeft > 0) handler.postDelayed(this, 1000);
        }
    };

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * A start of 0 or less reports 0 at once.
     */
    public void start(int seconds) {
        stop();
        secondsLeft = Math.max(seconds, 0);
        notifyListeners();
        if (secondsLeft > 0) handler.postDelayed(tick, 1000);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }

    private void notifyListeners() {
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onCount(secondsLeft);
        }
    }
}
