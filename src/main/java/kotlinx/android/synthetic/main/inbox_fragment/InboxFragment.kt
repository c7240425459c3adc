// Views of layout inbox_fragment that SentFragment reads (in place of the retired synthetic-views plugin).
package kotlinx.android.synthetic.main.inbox_fragment

import android.view.View
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.sap.litmos.release.R

/**
 * requireView throws IllegalStateException when the fragment has no view yet or no longer has one,
 * so these reads belong between onCreateView and onDestroyView; every read repeats the
 * findViewById lookup.
 */
inline val Fragment.inboxListView: RecyclerView get() = requireView().findViewById(R.id.inboxListView)
inline val Fragment.addfolder: View get() = requireView().findViewById(R.id.addfolder)
inline val Fragment.empty_message_txt: View get() = requireView().findViewById(R.id.empty_message_txt)
inline val Fragment.compose_message: View get() = requireView().findViewById(R.id.compose_message)
inline val Fragment.edtsearch: EditText get() = requireView().findViewById(R.id.edtsearch)
inline val Fragment.btnsearch: View get() = requireView().findViewById(R.id.btnsearch)
