// Views of layout offline_assets_folder_fragment that OfflineAssetsFolderFragment reads (in place of the retired synthetic-views plugin).
package kotlinx.android.synthetic.main.offline_assets_folder_fragment.view

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.sap.litmos.release.R

inline val View.offlineassetlistview: RecyclerView get() = findViewById(R.id.offlineassetlistview)
inline val View.empty_message_txt: View get() = findViewById(R.id.empty_message_txt)
