/*
 * Stand-in for the JW Player view, which no registry here serves: a plain View that keeps the
 * playlist it is set up with, its play state, position and listeners. It decodes nothing; its
 * duration is the first item's as MediaMetadataRetriever reads it (0 when unknown), and while it
 * plays its position moves on with SystemClock.uptimeMillis, up to the duration.
 */
package com.longtailvideo.jwplayer;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.longtailvideo.jwplayer.configuration.PlayerConfig;
import com.longtailvideo.jwplayer.events.listeners.VideoPlayerEvents;

import java.util.ArrayList;
import java.util.List;

public class JWPlayerView extends View {
    private PlayerConfig config;
    private boolean playing;
    private boolean fullscreen;
    private double position;
    private long playedSince;
    private double duration;
    private final List<VideoPlayerEvents.OnPlayListener> playListeners = new ArrayList<>();
    private final List<VideoPlayerEvents.OnPauseListener> pauseListeners = new ArrayList<>();

    public JWPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setup(PlayerConfig config) {
        this.config = config;
        position = 0;
        duration = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only a local file path is read here: for a web URL the path names no file,
            // setDataSource fails and the duration stays 0, whereas the real player learns it from
            // the stream.
            retriever.setDataSource(Uri.parse(config.getPlaylist().get(0).getFile()).getPath());
            String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (ms != null) duration = Long.parseLong(ms) / 1000.0;
        } catch (RuntimeException unreadable) {
            // no duration known
        } finally {
            try { retriever.release(); } catch (Exception ignored) { }
        }
        if (config.getAutostart()) play();
    }

    public void play() {
        if (config == null || playing) return;
        playing = true;
        playedSince = SystemClock.uptimeMillis();
        for (VideoPlayerEvents.OnPlayListener l : new ArrayList<>(playListeners)) l.onPlay();
    }

    public void pause() {
        if (!playing) return;
        position = getPosition();
        playing = false;
        for (VideoPlayerEvents.OnPauseListener l : new ArrayList<>(pauseListeners)) l.onPause();
    }

    public void seek(int seconds) {
        position = seconds;
        playedSince = SystemClock.uptimeMillis();
    }

    public double getPosition() {
        if (!playing) return position;
        return Math.max(position, Math.min(position + (SystemClock.uptimeMillis() - playedSince) / 1000.0, duration));
    }

    public double getDuration() { return duration; }
    public PlayerConfig getConfig() { return config; }
    public boolean getFullscreen() { return fullscreen; }

    /**
     * Only the flag is stored: allowRotation is ignored and nothing goes full screen, unlike the
     * real player.
     */
    public void setFullscreen(boolean state, boolean allowRotation) {
        fullscreen = state;
    }

    public void addOnPlayListener(VideoPlayerEvents.OnPlayListener l) { playListeners.add(l); }
    public void addOnPauseListener(VideoPlayerEvents.OnPauseListener l) { pauseListeners.add(l); }

    public void onStart() { }
    public void onResume() { }
    public void onPause() { pause(); }
    public void onStop() { pause(); }

    public void onDestroy() {
        pause();
        playListeners.clear();
        pauseListeners.clear();
    }
}
