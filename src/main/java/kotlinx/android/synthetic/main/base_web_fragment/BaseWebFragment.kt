// Views of layout base_web_fragment that the web screens read (in place of the retired synthetic-views plugin).
package kotlinx.android.synthetic.main.base_web_fragment

import android.webkit.WebView
import androidx.fragment.app.Fragment
import com.sap.litmos.release.R

inline val Fragment.webview: WebView get() = requireView().findViewById(R.id.webview)
