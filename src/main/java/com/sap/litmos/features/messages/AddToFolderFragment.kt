/*
 * Shows a dialog listing the user's message folders so a message thread can be filed into one.
 * When the view is created it asks MessagesViewModel for the folders, if a token is stored. The
 * folders observer then builds an AddToFolderAdapter with this fragment as its click listener. A
 * row tap reads the folder from the row tag and threadId from the arguments, then calls
 * addToFolder. When messageMoved becomes true, the close listener is told and the dialog is
 * dismissed.
 */
package com.sap.litmos.features.messages

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.sap.litmos.data.model.MessageFoldersResponse
import com.sap.litmos.features.BaseDialogFragment
import com.sap.litmos.release.R
import com.sap.litmos.utils.SharedPrefManager

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class AddToFolderFragment : BaseDialogFragment(), View.OnClickListener {

    /**
     * Must be set through setDialogCloseListener before messageMoved emits true, because reading
     * an uninitialized lateinit property throws.
     */
    private lateinit var listener: DialogCloseListener
    private lateinit var viewModel: MessagesViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.MyDialogFragmentStyle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog?.setTitle(getString(R.string.folders))
        return inflater.inflate(R.layout.add_to_folder, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel = ViewModelProviders.of(this).get(MessagesViewModel::class.java)

        // The fetch is skipped when no token is stored, and the list then stays empty. If a token
        // exists but the org id does not, the assertion on the next line throws.
        if (SharedPrefManager.getInstance(view.context!!).getAccessToken != null) {
            val orgId = SharedPrefManager.getInstance(view.context!!).getOrgId!!
            val accessToken = SharedPrefManager.getInstance(view.context!!).getAccessToken!!

            viewModel.getMessageFolders(orgId, accessToken)
        }

        // Each non-null emission builds a fresh adapter, and reading the LiveData's value here
        // gives the list just delivered.
        val messageFoldersObserver = Observer<List<MessageFoldersResponse>> {
            if (it != null) {
                val myDataset = viewModel.messageFolders.value!!
                val viewAdapter =
                    AddToFolderAdapter(
                        myDataset,
                        this
                    )
                requireView().findViewById<RecyclerView>(R.id.folderListView).setHasFixedSize(true)
                val viewManager = LinearLayoutManager(view.context)
                requireView().findViewById<RecyclerView>(R.id.folderListView).layoutManager = viewManager
                requireView().findViewById<RecyclerView>(R.id.folderListView).apply {
                    adapter = viewAdapter
                }
            }
        }

        val messageMovedObserver = Observer<Boolean> {
            if (it) {
                // inform the client Fragment that the task has been completed.
                listener?.handleDialogClose("")
                dismiss()
            }
        }

        // LiveData sends its latest value once this owner becomes active, so a result from the
        // fetch above is still delivered even though observing starts after the request.
        viewModel.isLoading.observe(this, loadingObserver)
        viewModel.errorMessage.observe(this, errorMessageObserver)
        viewModel.errorCode.observe(this, errorCodeObserver)
        viewModel.messageFolders.observe(this, messageFoldersObserver)
        viewModel.messageMoved.observe(this, messageMovedObserver)
    }

    fun setDialogCloseListener(closeListener: DialogCloseListener) {
        listener = closeListener
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            // AddToFolderAdapter sets the listener only on linfolder rows, so only those taps are
            // handled.
            R.id.linfolder -> run {
                // AddToFolderAdapter.onBindViewHolder stored this tag, and the cast throws if it
                // is missing.
                val clickediItem: MessageFoldersResponse = v.getTag(R.id.folderName) as MessageFoldersResponse

                val orgId = SharedPrefManager.getInstance(v.context!!).getOrgId
                val accessToken = SharedPrefManager.getInstance(v.context!!).getAccessToken

                // requireArguments throws when no bundle was supplied, and a missing threadId
                // makes the tap do nothing.
                val threadId = requireArguments().getString("threadId")

                // A folder id of 42 is sent as "42".
                val folderId = clickediItem.id.toString()
                if (threadId != null) {
                    viewModel.addToFolder(orgId!!, accessToken!!, folderId, threadId)
                }
            }
        }
    }
}
