/*
 * Shows a message folder as a list, or a single thread when a thread id is passed, and lets the
 * user pick messages to delete or move into another folder. The arguments set folderName and
 * threadId, and MessagesViewModel loads the data. Each list it emits rebuilds the InboxAdapter and
 * invalidates the options menu, so onCreateOptionsMenu re-evaluates visibility from isEditMode and
 * whether the list is empty. Row checkboxes report through onItemCheck and onItemUncheck into the
 * view model's selectedMessageIds. The delete dialog and AddToFolderFragment read that selection,
 * and both paths clear it and leave edit mode.
 */
package com.sap.litmos.features.messages

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo

import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.Navigation
import androidx.navigation.findNavController
import androidx.recyclerview.widget.LinearLayoutManager

import com.sap.litmos.data.model.GetMessageResponse
import com.sap.litmos.features.BaseFragment
import com.sap.litmos.features.ConnectionLiveData
import com.sap.litmos.release.MainActivity
import com.sap.litmos.release.R
import com.sap.litmos.utils.SharedPrefManager

import kotlinx.android.synthetic.main.inbox_fragment.*

class SentFragment : BaseFragment(), View.OnClickListener,InboxAdapter.OnItemCheckListener,
    DialogCloseListener {
    // Picks the adapter's checkbox mode and which menu items and buttons onCreateOptionsMenu
    // shows. The edit item sets it; a confirmed delete or a closed folder dialog clears it.
    var isEditMode: Boolean=false
    private lateinit var folderName: String
    private lateinit var viewModel: MessagesViewModel
    // When non-null, the thread is fetched instead of the folder listing. It is read once from the
    // arguments.
    var threadId:String? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // requireArguments throws if no bundle was set. String.valueOf turns a missing folderName
        // into the text null, so the field is never a Kotlin null.
        folderName= java.lang.String.valueOf(requireArguments().getString("folderName"))
        threadId=requireArguments().getString("threadId")
        return inflater.inflate(R.layout.inbox_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // This runs after onViewCreated has initialised the lateinit viewModel, which
        // onCreateOptionsMenu reads.
        setHasOptionsMenu(true)
        // Runs after onViewCreated, so it keeps the folder's (or search's) name as the title.
        (mActivity as MainActivity).lockNavigationDrawer(folderName)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(MessagesViewModel::class.java)
        (mActivity as MainActivity).lockNavigationDrawer(folderName)
        // Fires on each connectivity change. Each time the network becomes available the folder or
        // thread is fetched again, and each loss shows the offline alert. Nothing is fetched
        // unless an access token is stored.
        ConnectionLiveData(requireActivity()).observe(viewLifecycleOwner, { isNetworkAvailable: Boolean ->
            if (isNetworkAvailable) {
                if (SharedPrefManager.getInstance(mActivity!!).getAccessToken != null) {
                    val orgID = SharedPrefManager.getInstance(mActivity!!).getOrgId
                    if(threadId == null) {
                        viewModel.getFolderMessages(
                            orgID!!,
                            SharedPrefManager.getInstance(mActivity!!).getAccessToken!!,
                            0,
                            20,
                           folderName
                        )
                    } else{
                        // With a thread id, the thread is requested with the fromFolders argument
                        // instead of the folder listing.
                        viewModel.getMessageThread(orgID!!,SharedPrefManager.getInstance(mActivity!!).getAccessToken!!,threadId!!,"fromFolders")
                    }
                }
            } else {
                displayOfflineAlert()
            }
        })

        // A true value reloads the folder with the same arguments as the first load. A false value
        // does nothing.
        val folderMessageDeleted = Observer<Boolean> { MessageDeleted ->
            if(MessageDeleted){
                if (SharedPrefManager.getInstance(mActivity!!).getAccessToken != null) {
                    val orgID = SharedPrefManager.getInstance(mActivity!!).getOrgId

                    viewModel.getFolderMessages(
                        orgID!!,
                        SharedPrefManager.getInstance(mActivity!!).getAccessToken!!,
                        0,
                        20,
                        folderName
                    )
                }
            }
        }

        // Each emission builds a fresh adapter in non-edit mode, so any checked rows on screen are
        // dropped. Invalidating the menu lets onCreateOptionsMenu hide the edit item when the new
        // list is empty.
        val folderMessagesLiveObserver = Observer<List<GetMessageResponse>> { folderMessagesList ->
            if (folderMessagesList != null) {
                val inboxAdapter = InboxAdapter(folderMessagesList,false,this,this)
                inboxListView.setHasFixedSize(true)
                inboxListView.layoutManager = LinearLayoutManager(mActivity)
                inboxListView.adapter = inboxAdapter
                mActivity!!.invalidateOptionsMenu()
            }
        }

        // Binding to viewLifecycleOwner detaches these observers when the view is destroyed, so a
        // recreated view does not register them twice.
        viewModel.isLoading.observe(viewLifecycleOwner, loadingObserver)
        viewModel.isNavigateToLogin.observe(viewLifecycleOwner, navigateToLoginObserver)
        viewModel.errorMessage.observe(viewLifecycleOwner, errorMessageObserver)
        viewModel.errorCode.observe(viewLifecycleOwner, errorCodeObserver)
        viewModel.fileDownloaded.observe(viewLifecycleOwner, downloadCompleteObserver)

        viewModel.foldermessagesList.observe(viewLifecycleOwner,folderMessagesLiveObserver)
        viewModel.messageDeleted.observe(viewLifecycleOwner,folderMessageDeleted)

        compose_message.setOnClickListener(Navigation.createNavigateOnClickListener(R.id.actionComposeMessage))

        // The selected ids are joined with joinToString's default comma-and-space separator under
        // the threadId key, e.g. ids 4 and 9 become 4, 9. This fragment is registered as the
        // dialog's close listener, which leads to handleDialogClose.
        addfolder.setOnClickListener{
            val ft: FragmentTransaction = requireFragmentManager().beginTransaction()
            val foldersfragment = AddToFolderFragment()
            val bundle = Bundle()
            bundle.putString("threadId",viewModel.selectedMessageIds!!.joinToString())
            foldersfragment.arguments = bundle
            foldersfragment.setDialogCloseListener(this)
            foldersfragment.show(ft,"folderdialog")
            foldersfragment.setDialogCloseListener(this)
        }

        // A non-blank query is passed as folderName to the actionMsgInbox destination, and blank
        // input is ignored. Returning false leaves the editor's default action handling in place.
        edtsearch.setOnEditorActionListener { view, actionId, keyEvent ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                val folderName = edtsearch.text.toString()
                if (folderName.isNotBlank()) {
                    val bundle = Bundle().apply {
                        putString("folderName", folderName)
                    }
                    view.findNavController().navigate(R.id.actionMsgInbox, bundle)
                }
            }
            false
        }

        // Same navigation as the keyboard search action, triggered from the button.
        btnsearch.setOnClickListener { view ->
            val folderName = edtsearch.text.toString()
            if (folderName.isNotBlank()) {
                val bundle = Bundle().apply {
                    putString("folderName", folderName)
                }
                view.findNavController().navigate(R.id.actionMsgInbox, bundle)
            }

        }
    }


    override fun onDetach() {
        super.onDetach()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The Sent folder and an empty name inflate no menu and hide the search field, so edit and
        // delete cannot be reached from them.
        if(folderName.isEmpty() || folderName == "Sent"){
            edtsearch.visibility = View.GONE
            btnsearch.visibility = View.GONE
        }
        else{
            inflater.inflate(R.menu.edit_menu, menu)

            val item: MenuItem = menu.findItem(R.id.action_delete)
            val editItem: MenuItem = menu.findItem(R.id.action_edit)
            // There are three states. Edit mode shows delete and the add-to-folder button. Outside
            // it, an empty or not yet loaded list shows only compose and the empty-message text.
            // Otherwise the edit item is offered.
            if (isEditMode) {
                item.isVisible =true
                editItem.isVisible =false
                addfolder.visibility = View.VISIBLE
                empty_message_txt.visibility = View.GONE
                compose_message.visibility = View.GONE
            } else {
                if(viewModel.foldermessagesList.value.isNullOrEmpty()) {
                    item.isVisible =false
                    editItem.isVisible =false
                    addfolder.visibility = View.GONE
                    compose_message.visibility = View.VISIBLE
                    empty_message_txt.visibility = View.VISIBLE
                }else{
                    item.isVisible =false
                    editItem.isVisible =true
                    addfolder.visibility = View.GONE
                    compose_message.visibility = View.VISIBLE
                    empty_message_txt.visibility = View.GONE
                }
            }
        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            android.R.id.home -> {
                (mActivity as MainActivity).onBackPressed()
                return true
            }
            // The user confirms first. On confirm, the joined selected ids are sent, then the
            // selection is cleared and edit mode is left at once, without waiting for the result.
            // Without a stored token the item does nothing.
            R.id.action_delete -> {

                if (SharedPrefManager.getInstance(mActivity!!).getAccessToken != null) {
                    val orgID = SharedPrefManager.getInstance(mActivity!!).getOrgId

                    val alertDialogBuilder = AlertDialog.Builder(mActivity)

                    alertDialogBuilder
                        .setMessage(R.string.delete_messages)
                        .setPositiveButton(R.string.delete
                        ) { dialog, _ ->
                            viewModel.deleteMessage(
                                orgID!!,
                                SharedPrefManager.getInstance(mActivity!!).getAccessToken!!,
                                viewModel.selectedMessageIds!!.joinToString()
                            )
                            viewModel.selectedMessageIds?.clear()
                            isEditMode = false
                            dialog.dismiss()

                        }
                        .setNegativeButton(R.string.cancel
                        ) { dialog, _ -> dialog.dismiss() }
                        .show()
                }
            }

            R.id.action_edit -> {
                isEditMode = true
                refreshList()
            }
        }
        // Delete and edit fall through to the superclass result; only home returns true directly.
        return super.onOptionsItemSelected(item)
    }

    private fun refreshList() {
        // value!! needs a loaded list. The edit item that calls this is shown only when the list
        // is non-empty.
        val inboxAdapter: InboxAdapter = InboxAdapter(viewModel.foldermessagesList.value!!, isEditMode,this,this)
        inboxListView.setHasFixedSize(true)
        inboxListView.layoutManager = LinearLayoutManager(mActivity)
        inboxListView.adapter = inboxAdapter
        mActivity!!.invalidateOptionsMenu()
    }

    override fun onClick(view: View?) {
        // Rows carry their message under the R.id.folderName tag and their position under
        // R.id.exo_position. A message count above 1, e.g. 3, navigates to actionMsgInbox with the
        // thread id and this folder's name. A count of 1 or less opens details with the row index.
        when (view!!.id){
            R.id.item_row ->{
                val messageResponse = view.getTag(R.id.folderName) as GetMessageResponse
                val index:Int = view.getTag(R.id.exo_position) as Int
                if(messageResponse.messageCount > 1){
                    val bundle = Bundle().apply {
                        putString("threadId", messageResponse.id.toString())
                        putString("folderName", folderName)
                    }
                    view.findNavController().navigate(R.id.actionMsgInbox,bundle)
                } else {
                    val bundle = Bundle().apply {
                        putString("threadId", messageResponse.id.toString())
                        putInt("index",index)
                        putString("folderName", folderName)
                    }
                    view.findNavController().navigate(R.id.actionDetails, bundle)
                }
            }
        }
    }

    override fun onItemCheck(item: GetMessageResponse) {
        // The selection lives in the view model, so it outlives this view. It is cleared after a
        // delete is confirmed or the folder dialog closes.
        viewModel.selectedMessageIds!!.add(item.id)
    }

    override fun onItemUncheck(item: GetMessageResponse) {
        // Counterpart of onItemCheck; the id is removed by value.
        viewModel.selectedMessageIds!!.remove(item.id)
    }

    // dialogName is never read, so every dialog close clears the selection and leaves edit mode.
    // With a stored token it also reloads the folder, and it always refreshes the menu.
    override fun handleDialogClose(dialogName: String) {
        viewModel.selectedMessageIds?.clear()
        isEditMode = false
        if (SharedPrefManager.getInstance(mActivity!!).getAccessToken != null) {
            val orgID = SharedPrefManager.getInstance(mActivity!!).getOrgId
            viewModel.getFolderMessages(
                orgID!!,
                SharedPrefManager.getInstance(mActivity!!).getAccessToken!!,
                0,
                20,
                folderName
            )
        }
        mActivity!!.invalidateOptionsMenu()
    }


    companion object {
        /**
         * Returns a fragment with no arguments. A bundle with folderName must be set before
         * onCreateView, or requireArguments throws.
         */
        fun newInstance(): SentFragment {
            return SentFragment()
        }
    }
}
