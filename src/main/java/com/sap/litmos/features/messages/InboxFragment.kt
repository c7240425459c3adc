/*
 * Shows the messages list, either all messages or a single thread when a "threadId" argument is
 * given, and lets the user select messages to delete or file into a folder. onViewCreated wires
 * the view model: each connectivity change reloads data, and each new list rebuilds the
 * RecyclerView adapter and invalidates the options menu. onCreateOptionsMenu then picks the edit,
 * delete or empty-state controls from isEditMode and the current list. Selection lives in
 * viewModel.selectedMessageIds; the adapter's check callbacks fill it, and it is cleared after a
 * delete or when the folder dialog closes, after which the list is fetched again.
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
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.Navigation
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.sap.litmos.data.model.GetMessageResponse
import com.sap.litmos.features.BaseFragment
import com.sap.litmos.features.ConnectionLiveData
import com.sap.litmos.release.MainActivity
import com.sap.litmos.release.R
import com.sap.litmos.utils.SharedPrefManager

class InboxFragment : BaseFragment(),View.OnClickListener,InboxAdapter.OnItemCheckListener, DialogCloseListener {

    /**
     * Read from arguments in onCreateView. When null, the fragment loads the full list and row
     * taps open a thread; otherwise it loads that thread and row taps open details.
     */
    var threadId: String? = null
    /**
     * Passed to every new InboxAdapter and read by onCreateOptionsMenu; the edit action sets it
     * true, and a delete or closing the folder dialog sets it back to false.
     */
    var isEditMode : Boolean = false
    private lateinit var viewModel: MessagesViewModel

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        arguments?.let {
            threadId = arguments?.getString("threadId")
        }
        return inflater.inflate(R.layout.inbox_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Needed so onCreateOptionsMenu and onOptionsItemSelected are called for this fragment.
        setHasOptionsMenu(true)
        (mActivity as MainActivity).lockNavigationDrawer(getString(R.string.inbox))
    }

    /**
     * Rebuilt whenever invalidateOptionsMenu runs, which the list observer, refreshList and
     * handleDialogClose all trigger, so visibility follows the latest mode and list. It reads the
     * lateinit viewModel and requireView, so it relies on onViewCreated having run.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.edit_menu, menu)
        val deleteItem: MenuItem = menu.findItem(R.id.action_delete)
        val editItem: MenuItem = menu.findItem(R.id.action_edit)
        // Three states: edit mode shows delete and add-to-folder; a non-empty list shows edit and
        // compose; a null or empty list shows compose plus the empty message.
        if(isEditMode){
            deleteItem.isVisible = true
            editItem.isVisible=false
            requireView().findViewById<TextView>(R.id.addfolder).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.empty_message_txt).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.compose_message).visibility = View.GONE
        }else if (!viewModel.messagesList.value.isNullOrEmpty()) {
            deleteItem.isVisible = false
            editItem.isVisible=true
            requireView().findViewById<TextView>(R.id.addfolder).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.empty_message_txt).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.compose_message).visibility = View.VISIBLE
        }else{
            deleteItem.isVisible = false
            editItem.isVisible =false
            requireView().findViewById<TextView>(R.id.addfolder).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.empty_message_txt).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.compose_message).visibility = View.VISIBLE
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            R.id.action_edit -> {
                // refreshList rebuilds the adapter in edit mode and invalidates the menu, which
                // swaps edit for delete.
                isEditMode = true
                refreshList()
            }
            android.R.id.home -> {
                (mActivity as MainActivity).onBackPressed()
                // Only this branch returns true; edit and delete fall through to the superclass
                // result.
                return true
            }
            R.id.action_delete -> {
                // Without an access token, tapping delete does nothing.
                if (SharedPrefManager.getInstance(mActivity!!).getAccessToken != null) {
                    val org_id = SharedPrefManager.getInstance(mActivity!!).getOrgId
                    val alertDialog = AlertDialog.Builder(mActivity!!).setMessage(R.string.delete_messages)
                            .setPositiveButton(R.string.delete) { dialog, which ->
                                if(!isOffline) {
                                    // joinToString uses ", " by default, so selected ids 3 and 7
                                    // are sent as "3, 7". The list is reloaded when messageDeleted
                                    // emits true.
                                    viewModel.deleteMessage(org_id!!, SharedPrefManager.getInstance(mActivity!!).getAccessToken!!, viewModel.selectedMessageIds!!.joinToString())
                                    viewModel.selectedMessageIds?.clear()
                                    // Nothing here redraws the list or menu; that happens when the
                                    // reload started by messageDeleted emits a new list.
                                    isEditMode = false
                                }else{
                                    // When offline, the selection and edit mode are kept as they
                                    // were.
                                    displayOfflineAlert()
                                }
                                dialog.dismiss()
                            }.setNegativeButton(R.string.cancel) { dialog, which ->
                                dialog.dismiss()
                            }
                    alertDialog.show()
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(MessagesViewModel::class.java)

        requireActivity().let {
            // Observed with the view lifecycle, so it stops with the view. Every true emission
            // reloads, so reconnecting refreshes the list or thread; every false emission shows
            // the offline alert.
            ConnectionLiveData(it).observe(this.viewLifecycleOwner, Observer { isConnected ->
                if(isConnected) {
                    if (SharedPrefManager.getInstance(mActivity!!).getAccessToken != null) {
                        val org_id = SharedPrefManager.getInstance(mActivity!!).getOrgId
                        if (threadId == null) {
                            // With no thread, fetch the list with the fixed arguments 0 and 20;
                            // the same call is repeated after a delete and after the folder dialog
                            // closes.
                            viewModel.getMessages(
                                org_id!!, SharedPrefManager.getInstance(mActivity!!).getAccessToken!!,0,
                                20
                            )
                        }else{
                            viewModel.getMessageThread(
                                org_id!!,
                                SharedPrefManager.getInstance(mActivity!!).getAccessToken!!,
                                threadId!!,"fromInbox"
                            )
                        }
                    }
                }else{
                    displayOfflineAlert()
                }
            })
        }
        // Each emission builds a new adapter and layout manager instead of updating the old ones,
        // capturing isEditMode as it is at that moment; a null list is ignored.
        val messagesObserver = Observer<List<GetMessageResponse>> { messageList ->
            messageList?.let {
                val mAdapter = InboxAdapter(messageList, isEditMode, this, this)
                requireView().findViewById<RecyclerView>(R.id.inboxListView).setHasFixedSize(true)
                val mLayoutManager = LinearLayoutManager(mActivity)
                requireView().findViewById<RecyclerView>(R.id.inboxListView).layoutManager =
                    mLayoutManager
                requireView().findViewById<RecyclerView>(R.id.inboxListView).adapter = mAdapter
                // Recomputes menu visibility, since the list may have changed between empty and
                // non-empty.
                mActivity!!.invalidateOptionsMenu()
            }
        }
        // A false result does nothing, leaving the current list on screen.
        val messageDeletedObserver = Observer<Boolean> { success ->
            if (success) {
                if (SharedPrefManager.getInstance(mActivity!!).getAccessToken != null) {
                    val org_id = SharedPrefManager.getInstance(mActivity!!).getOrgId
                   viewModel.getMessages(org_id!!, SharedPrefManager.getInstance(mActivity!!).getAccessToken!!,0,20)
                }
            }
        }
        viewModel.isLoading.observe(viewLifecycleOwner, loadingObserver)
        viewModel.isNavigateToLogin.observe(viewLifecycleOwner, navigateToLoginObserver)
        viewModel.errorMessage.observe(viewLifecycleOwner, errorMessageObserver)
        viewModel.errorCode.observe(viewLifecycleOwner, errorCodeObserver)
        viewModel.fileDownloaded.observe(viewLifecycleOwner, downloadCompleteObserver)
        viewModel.messagesList.observe(viewLifecycleOwner, messagesObserver);
        viewModel.messageDeleted.observe(viewLifecycleOwner, messageDeletedObserver)
        requireView().findViewById<TextView>(R.id.compose_message).setOnClickListener(
                Navigation.createNavigateOnClickListener(
                        R.id.actionCompose
                )
        )
        requireView().findViewById<TextView>(R.id.addfolder).setOnClickListener {
            // Passes the selected ids as one comma-joined string under "threadId", and registers
            // this fragment so handleDialogClose resets the selection when the dialog closes.
            val ft: FragmentTransaction = requireFragmentManager().beginTransaction()
            val folderDialog = AddToFolderFragment()
            val bundle = Bundle()
            bundle.putString("threadId",viewModel.selectedMessageIds!!.joinToString())
            folderDialog.arguments = bundle
            folderDialog.setDialogCloseListener(this)
            folderDialog.show(ft, "folderdialog")
            folderDialog.setDialogCloseListener(this)
        }
        // Returns false, so the editor's default action handling still runs after this listener.
        requireView().findViewById<EditText>(R.id.edtsearch).setOnEditorActionListener { v, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_SEARCH -> {
                    var folderName = requireView().findViewById<EditText>(R.id.edtsearch).text.toString()
                    // Navigates to the search destination only when the text is not blank; for
                    // example, "   " does nothing.
                    if(!folderName.isNullOrBlank() && folderName.isNotEmpty()){
                        val bundle = Bundle()
                        bundle.putString("folderName",folderName)
                        Navigation.findNavController(v).navigate(R.id.actionSearchInbox,bundle)
                    }
                }
            }
            false
        }
        // Same check and navigation as the keyboard search action.
        requireView().findViewById<ImageButton>(R.id.btnsearch).setOnClickListener {
            var folderName = requireView().findViewById<EditText>(R.id.edtsearch).text.toString()
            if(!folderName.isNullOrBlank() && folderName.isNotEmpty()){
                val bundle = Bundle()
                bundle.putString("folderName",folderName)
                Navigation.findNavController(it).navigate(R.id.actionSearchInbox,bundle)
            }
        }
    }

    /**
     * Unwraps messagesList with !!, so it must only run after a list has loaded; the edit action
     * that calls it is visible only when the list is non-empty.
     */
    private fun refreshList() {
        val mAdapter = InboxAdapter(viewModel.messagesList.value!!, isEditMode, this, this)
        requireView().findViewById<RecyclerView>(R.id.inboxListView).setHasFixedSize(true)
        val mLayoutManager = LinearLayoutManager(mActivity)
        requireView().findViewById<RecyclerView>(R.id.inboxListView).layoutManager =
                mLayoutManager
        requireView().findViewById<RecyclerView>(R.id.inboxListView).adapter = mAdapter
        mActivity!!.invalidateOptionsMenu()
    }

    override fun onDetach() {
        super.onDetach()
    }

    override fun onClick(v: View) {
        when(v.id) {
            R.id.item_row -> {
                // Row data and position come from view tags keyed R.id.folderName and
                // R.id.exo_position; a missing tag makes the cast throw.
                val getMessageResponse = v.getTag(R.id.folderName) as GetMessageResponse
                val position = v.getTag(R.id.exo_position) as Int
                // From the top-level list, open the selected thread; inside a thread, open message
                // details marked as coming from "Inbox".
                if(threadId==null) {
                    val bundle = Bundle()
                    bundle.putString("threadId",getMessageResponse.id.toString())
                    bundle.putInt("index",position)
                    Navigation.findNavController(v).navigate(
                        R.id.actionMessageInbox,
                        bundle
                    )
                }else{
                    val bundle = Bundle()
                    bundle.putString("threadId",getMessageResponse.id.toString())
                    bundle.putInt("index",position)
                    bundle.putString("folderName","Inbox")
                    Navigation.findNavController(v).navigate(
                        R.id.actionDetails,
                        bundle
                    )
                }
            }
        }
    }
    /**
     * Called by the adapter as rows are checked; ids accumulate until a delete or until the folder
     * dialog closes.
     */
    override fun onItemCheck(item: GetMessageResponse) {
        viewModel.selectedMessageIds!!.add(item.id)
    }
    override fun onItemUncheck(item: GetMessageResponse) {
        viewModel.selectedMessageIds!!.remove(item.id)
    }

    /**
     * dialogName is not checked, so closing any dialog that reports here resets the selection and
     * edit mode, then reloads with the same 0 and 20 arguments.
     */
    override fun handleDialogClose(dialogName: String) {
        viewModel.selectedMessageIds?.clear()
        isEditMode=false
        if (SharedPrefManager.getInstance(mActivity!!).getAccessToken != null) {
            val org_id = SharedPrefManager.getInstance(mActivity!!).getOrgId
              viewModel.getMessages(org_id!!,SharedPrefManager.getInstance(mActivity!!).getAccessToken!!,0,20)
        }
        mActivity!!.invalidateOptionsMenu()
    }
}
