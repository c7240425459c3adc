// Views of layout base_web_fragment that the web screens read (in place of the retired synthetic-views plugin).
package kotlinx.android.synthetic.main.base_web_fragment

import android.webkit.WebView
import androidx.fragment.app.Fragment
import com.sap.litmos.release.R

// Null once the fragment has no view, as the synthetic views were; Class.cast keeps their platform type (WebView!).
inline val Fragment.webview get() = WebView::class.java.cast(view?.findViewById(R.id.webview))
