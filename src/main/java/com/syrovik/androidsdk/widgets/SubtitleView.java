/*
 * Shows the word of the first subtitle whose start–end range, in seconds, holds the player's
 * current position. While the view is attached to a window it repeats that lookup every 100 ms on
 * its own message queue, and detaching cancels it. setSubSource replaces the list and clears the
 * text until the next tick.
 */
package com.syrovik.androidsdk.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.syrovik.androidsdk.net.models.videos.SubtitleModel;
import com.syrovik.androidsdk.net.models.videos.SubtitlesModel;

/**
 * Shows the subtitle word spoken at the player's position, looked up while the view is attached.
 */
public class SubtitleView extends TextView {

    private static final long UPDATE_INTERVAL = 100;

    private SimpleExoPlayer player;
    private SubtitlesModel subtitles = SubtitlesModel.EMPTY;

    private final Runnable update = new Runnable() {
        @Override
        public void run() {
            // The player reports milliseconds, so 2500 becomes 2.5 s; with no player every lookup
            // uses 0.
            showWordAt(player == null ? 0 : player.getCurrentPosition() / 1000.0);
            postDelayed(this, UPDATE_INTERVAL);
        }
    };

    public SubtitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPlayer(SimpleExoPlayer player) {
        this.player = player;
    }

    public void setSubSource(SubtitlesModel subtitles) {
        this.subtitles = subtitles == null ? SubtitlesModel.EMPTY : subtitles;
        setText(null);
    }

    private void showWordAt(double seconds) {
        String word = null;
        for (SubtitleModel subtitle : subtitles.getItemModels()) {
            // Both ends are inclusive, so at 2.0 with ranges 1.0–2.0 and 2.0–3.0 the one listed
            // first wins; no match sets null, which clears the text.
            if (subtitle.getStart() <= seconds && seconds <= subtitle.getEnd()) {
                word = subtitle.getWord();
                break;
            }
        }
        setText(word);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        post(update);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(update);
        super.onDetachedFromWindow();
    }
}
