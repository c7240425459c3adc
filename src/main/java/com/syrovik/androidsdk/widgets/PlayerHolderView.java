/*
 * Puts a full-size SurfaceView under the ExoPlayer passed to setPlayer, which sends the player's
 * video to it, and lets the view control that player: a tap and onResume or onPause change
 * play-when-ready, and switchMute flips the volume. Until a player is set, each of these controls
 * does nothing.
 */
package com.syrovik.androidsdk.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;

/**
 * Shows the player's video; a tap pauses or resumes it.
 */
public class PlayerHolderView extends FrameLayout {

    private final SurfaceView surfaceView;
    private SimpleExoPlayer player;

    public PlayerHolderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setOnClickListener(v -> {
            if (player != null) player.setPlayWhenReady(!player.getPlayWhenReady());
        });
    }

    public void setPlayer(SimpleExoPlayer player) {
        this.player = player;
        player.setVideoSurfaceView(surfaceView);
    }

    public void switchMute() {
        // Only a volume of exactly 0 counts as muted; 0.4, for example, becomes 0.
        if (player != null) player.setVolume(player.getVolume() == 0f ? 1f : 0f);
    }

    public void onResume() {
        if (player != null) player.setPlayWhenReady(true);
    }

    public void onPause() {
        if (player != null) player.setPlayWhenReady(false);
    }
}
