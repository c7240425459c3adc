// Views of layout scorm_player that the player activities read (in place of the retired synthetic-views plugin).
package kotlinx.android.synthetic.main.scorm_player

import android.app.Activity
import android.webkit.WebView
import com.sap.litmos.release.R

inline val Activity.webview: WebView get() = findViewById(R.id.webview)
