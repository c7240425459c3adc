// Views of layout mediaplayer that MediaPlayerActivity reads (in place of the retired synthetic-views plugin).
package kotlinx.android.synthetic.main.mediaplayer

import android.app.Activity
import com.longtailvideo.jwplayer.JWPlayerView
import com.sap.litmos.release.R

inline val Activity.jwplayer: JWPlayerView get() = findViewById(R.id.jwplayer)
