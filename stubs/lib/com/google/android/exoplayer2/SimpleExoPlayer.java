// Stand-in for ExoPlayer 2.9 (not served by any registry here): only what the SDK's player calls.
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.SurfaceView;

import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A plain player over android.media.MediaPlayer: plays the media source's URI (the data source
 * factories and cache are not used) and reports its state to the analytics listeners.
 */
public class SimpleExoPlayer implements Player {
    private final Context context;
    private final List<AnalyticsListener> listeners = new ArrayList<>();
    private MediaPlayer mediaPlayer;
    private SurfaceView surfaceView;
    private boolean playWhenReady;
    private boolean prepared;
    private float volume = 1f;

    SimpleExoPlayer(Context context) {
        this.context = context.getApplicationContext();
    }

    public void addAnalyticsListener(AnalyticsListener listener) {
        listeners.add(listener);
    }

    public void removeAnalyticsListener(AnalyticsListener listener) {
        listeners.remove(listener);
    }

    public void setVideoSurfaceView(SurfaceView surfaceView) {
        this.surfaceView = surfaceView;
    }

    /**
     * Unlike ExoPlayer, which keeps or resets position and state as asked, this stub ignores
     * resetPosition and resetState and always builds a new MediaPlayer. It accepts only an
     * ExtractorMediaSource; any other source ends in a ClassCastException, reported to the
     * listeners as an error.
     */
    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        release();
        prepared = false;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setVolume(volume, volume);
        if (surfaceView != null) mediaPlayer.setDisplay(surfaceView.getHolder());
        mediaPlayer.setOnPreparedListener(mp -> {
            prepared = true;
            if (playWhenReady) mp.start();
            stateChanged(STATE_READY);
        });
        mediaPlayer.setOnCompletionListener(mp -> stateChanged(STATE_ENDED));
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            error(new IOException("MediaPlayer error " + what + "/" + extra));
            return true;
        });
        try {
            mediaPlayer.setDataSource(context, ((ExtractorMediaSource) mediaSource).getUri());
            mediaPlayer.prepareAsync();
            stateChanged(STATE_BUFFERING);
        } catch (IOException | RuntimeException e) {
            error(e);
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        if (mediaPlayer == null || !prepared) return;
        if (playWhenReady) mediaPlayer.start(); else mediaPlayer.pause();
        stateChanged(STATE_READY);
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public long getCurrentPosition() {
        return mediaPlayer != null && prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    /**
     * Before preparation ends, this stub drops the seek, whereas ExoPlayer keeps it for when
     * playback starts.
     */
    public void seekTo(long positionMs) {
        if (mediaPlayer == null || !prepared) return;
        for (AnalyticsListener listener : listeners) listener.onSeekStarted(eventTime());
        mediaPlayer.seekTo((int) positionMs);
    }

    public float getVolume() {
        return volume;
    }

    public void setVolume(float volume) {
        this.volume = volume;
        if (mediaPlayer != null) mediaPlayer.setVolume(volume, volume);
    }

    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void stateChanged(int state) {
        for (AnalyticsListener listener : listeners) listener.onPlayerStateChanged(eventTime(), playWhenReady, state);
    }

    private void error(Throwable cause) {
        for (AnalyticsListener listener : listeners) listener.onPlayerError(eventTime(), new ExoPlaybackException(cause));
    }

    private AnalyticsListener.EventTime eventTime() {
        return new AnalyticsListener.EventTime(SystemClock.elapsedRealtime(), getCurrentPosition());
    }
}
