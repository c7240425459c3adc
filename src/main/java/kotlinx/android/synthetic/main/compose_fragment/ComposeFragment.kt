// Views of layout compose_fragment that the compose screen reads (in place of the retired synthetic-views plugin).
package kotlinx.android.synthetic.main.compose_fragment

import android.widget.EditText
import android.widget.MultiAutoCompleteTextView
import androidx.fragment.app.Fragment
import com.sap.litmos.release.R

inline val Fragment.recipientAutoTextView: MultiAutoCompleteTextView get() = requireView().findViewById(R.id.recipientAutoTextView)
inline val Fragment.subject: EditText get() = requireView().findViewById(R.id.subject)
inline val Fragment.body: EditText get() = requireView().findViewById(R.id.body)
