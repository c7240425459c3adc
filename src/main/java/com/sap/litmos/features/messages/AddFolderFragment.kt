/*
 * Shows a non-cancelable dialog that asks for a folder name and asks MessagesViewModel to create
 * that folder using the org id and access token held by SharedPrefManager. OK sends an empty name
 * back as a toast, and any other text goes to createFolder. The outcome returns through the view
 * model's LiveData: folderAdded set to true notifies the close listener and dismisses the dialog.
 * Loading and error values go to the shared observers.
 */
package com.sap.litmos.features.messages

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.sap.litmos.features.BaseDialogFragment
import com.sap.litmos.release.R
import com.sap.litmos.utils.SharedPrefManager

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class AddFolderFragment : BaseDialogFragment(), View.OnClickListener {

    /**
     * Must be set through setDialogCloseListener before folderAdded emits true, because reading an
     * uninitialized lateinit property throws.
     */
    private lateinit var listener: DialogCloseListener
    private lateinit var viewModel: MessagesViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called in onCreate so the style is in place before the dialog is built.
        setStyle(STYLE_NORMAL, R.style.MyDialogFragmentStyle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog?.setTitle(getString(R.string.enter_folder_name))
        // Back press and outside taps do not close the dialog, so only Cancel or a successful
        // create can close it.
        dialog?.setCancelable(false)
        return inflater.inflate(R.layout.messages_add_folder, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Scoped to this fragment, so its LiveData is not shared with other screens.
        viewModel = ViewModelProviders.of(this).get(MessagesViewModel::class.java)

        // A false value leaves the dialog open so the user can retry.
        val folderAddedObserver = Observer<Boolean> {
            if (it) {
                // inform the client Fragment that the task has been completed.
                listener?.handleDialogClose("")
                dismiss()
            }
        }

        viewModel.isLoading.observe(this, loadingObserver)
        viewModel.errorMessage.observe(this, errorMessageObserver)
        viewModel.errorCode.observe(this, errorCodeObserver)
        viewModel.folderAdded.observe(this, folderAddedObserver)

        val btnCancel = requireView().findViewById<Button>(R.id.btnCancel)
        btnCancel.setOnClickListener(this)

        val btnOk = requireView().findViewById<Button>(R.id.btnOk)
        btnOk.setOnClickListener(this)
    }

    fun setDialogCloseListener(closeListener: DialogCloseListener) {
        listener = closeListener
    }

    override fun onClick(v: View?) {
        // The non-null assertion throws if a click arrives with a null view.
        when (v!!.id) {
            R.id.btnCancel -> run {
                dismiss()
            }
            R.id.btnOk -> run {
                val edtFolderName = requireView().findViewById<EditText>(R.id.edtFolderName)

                val folderName = edtFolderName.text.toString()

                // This only rejects an empty string, so a name of one space passes and is sent.
                if (TextUtils.isEmpty(folderName)) {
                    Toast.makeText(v.context, getString(R.string.enter_valid_folder_name), Toast.LENGTH_LONG).show()
                } else {
                    // Both assertions throw if the org id or token was never stored.
                    val orgId = SharedPrefManager.getInstance(v.context!!).getOrgId!!
                    val accessToken = SharedPrefManager.getInstance(v.context!!).getAccessToken!!
                    // This call returns nothing, and success is reported only through the
                    // folderAdded observer.
                    viewModel.createFolder(orgId, accessToken, folderName)
                }
            }
        }
    }
}
