// Views of layout offline_scorm_folder_fragment that OfflineScormFragment reads (in place of the retired synthetic-views plugin).
package kotlinx.android.synthetic.main.offline_scorm_folder_fragment

import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.sap.litmos.release.R

inline val Fragment.offlinescormlistview: RecyclerView get() = requireView().findViewById(R.id.offlinescormlistview)
inline val Fragment.empty_message_txt: View get() = requireView().findViewById(R.id.empty_message_txt)
