package com.sap.litmos.release

import android.view.Window
import android.view.WindowManager
import com.longtailvideo.jwplayer.JWPlayerView
import com.longtailvideo.jwplayer.events.listeners.VideoPlayerEvents

/**
 * Keeps the screen on while the player plays and lets it turn off again once playback pauses.
 */
class KeepScreenOnHandler(player: JWPlayerView, private val window: Window) :
    VideoPlayerEvents.OnPlayListener, VideoPlayerEvents.OnPauseListener {

    init {
        player.addOnPlayListener(this)
        player.addOnPauseListener(this)
    }

    override fun onPlay() {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onPause() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
