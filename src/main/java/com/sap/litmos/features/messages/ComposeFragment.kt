/*
 * Lets the user write a new message or a reply and send it through MessagesViewModel. When the
 * fragment has arguments it switches to reply mode: it prefills the recipient and a "Re:" subject,
 * and on send it calls replyMessage with the thread id instead of sendMessage. Recipient lookup
 * runs as a chain: RecipientTextWatcher restarts the shared timer on each edit, DelayedSearchTask
 * asks the view model for matches, RecipientsObserver shows them in a dropdown, and
 * RecipientClickListener records the chosen name and id. A true messageSent value closes the
 * screen by going back.
 */
package com.sap.litmos.features.messages

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.MultiAutoCompleteTextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.sap.litmos.features.BaseFragment
import com.sap.litmos.release.MainActivity
import com.sap.litmos.release.R
import com.sap.litmos.utils.SharedPrefManager
import kotlinx.android.synthetic.main.compose_fragment.*
import java.util.Timer

class ComposeFragment : BaseFragment() {
    lateinit var viewModel: MessagesViewModel
    /**
     * Becomes true whenever an arguments bundle is present, and chooses between replyMessage and
     * sendMessage on send.
     */
    private var isReplyMessage: Boolean = false
    /**
     * Taken from the arguments, and required to be non-null when a reply is sent.
     */
    private var threadId: String? = null
    /**
     * Comma-terminated list of the chosen names, such as "Ann,Bob,". The recipient field is
     * rewritten from it after every choice.
     */
    var receipientText: String = ""

    /**
     * Shared with RecipientTextWatcher, which replaces it on each edit.
     */
    var timer = Timer()
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.compose_fragment, container, false)

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Needed so that onCreateOptionsMenu runs and the send action appears.
        setHasOptionsMenu(true)
        (mActivity as MainActivity).lockNavigationDrawer(getString(R.string.compose_message))

    }

    override fun onDetach() {
        super.onDetach()
        // No delayed recipient search runs once the screen is gone.
        timer.cancel()

    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.createmsg_menu, menu)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel = ViewModelProviders.of(this).get(MessagesViewModel::class.java)
        // These values are handed to the text watcher for searches, and the send action reads them
        // again.
        val orgId = SharedPrefManager.getInstance(this.mActivity!!).getOrgId
        val accessToken = SharedPrefManager.getInstance(this.mActivity!!).getAccessToken

        isReplyMessage = false

        if (arguments != null) {
            val receipientName = requireArguments().getString("receipientName")
            // Bundle.getInt returns 0 when the key is absent.
            val receipientId = requireArguments().getInt("receipientId")
            var subject = requireArguments().getString("subject")
            threadId = requireArguments().getString("threadId")
            if(receipientName != null){
                viewModel.selectedReceipientIdsMap!!.put(receipientName, receipientId)
            }

            if(receipientName != null){
                receipientText += receipientName.trim()+","
            }
            recipientAutoTextView.setText(receipientText)
            // Putting the cursor after the trailing comma means new typing starts a fresh token.
            recipientAutoTextView.setSelection(recipientAutoTextView.text.length)

            // "Budget" becomes "Re:Budget", and any subject already containing "Re:" is kept
            // unchanged.
            if (subject != null && !subject.contains("Re:")) {
                subject = "Re:" + subject
            }
            this.subject.setText(subject)
            isReplyMessage = true
        }
        val receipientsObserver = RecipientsObserver(this )

        //set the observer for messageSent
        val messageSentObserver = Observer<Boolean> { messageSent ->
            if (messageSent) {
                mActivity!!.onBackPressed()
            }
        }


        viewModel.isLoading.observe(viewLifecycleOwner, loadingObserver)
        viewModel.isNavigateToLogin.observe(viewLifecycleOwner, navigateToLoginObserver)
        viewModel.errorMessage.observe(viewLifecycleOwner, errorMessageObserver)
        viewModel.errorCode.observe(viewLifecycleOwner, errorCodeObserver)
        viewModel.fileDownloaded.observe(viewLifecycleOwner, downloadCompleteObserver)
        viewModel.receipientList.observe(viewLifecycleOwner, receipientsObserver)
        viewModel.messageSent.observe(viewLifecycleOwner, messageSentObserver)

        // Suggestions may appear after one character. Tokens are split on commas, the same way
        // DelayedSearchTask splits them.
        recipientAutoTextView.threshold = 1
        recipientAutoTextView.setTokenizer(MultiAutoCompleteTextView.CommaTokenizer())
        recipientAutoTextView.addTextChangedListener(RecipientTextWatcher(this,orgId,accessToken))

    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                (mActivity as MainActivity).onBackPressed()
                return true
            }
            R.id.action_send -> {
                var body = body.text.toString()
                // Newlines are removed, so "a\nb" is sent as "ab".
                body = body.replace("[\\n]".toRegex(), "")
                val subject = subject.text.toString()
                val accessToken = SharedPrefManager.getInstance(this.mActivity!!).getAccessToken!!
                val orgId = SharedPrefManager.getInstance(this.mActivity!!).getOrgId!!
                if (isReplyMessage) {
                    if(!isOffline) {
                        if (orgId != null && accessToken != null) {
                            val threadId = threadId!!
                            viewModel.replyMessage(orgId, accessToken, body, threadId)
                        }
                    }else{
                        displayOfflineAlert()
                    }
                } else {
                    if(!isOffline) {
                            if (orgId != null && accessToken != null) {
                                // Recipients go as the raw field text, such as "Ann,Bob,".
                                viewModel.sendMessage(orgId, accessToken, body, recipientAutoTextView.text.toString(), subject)
                            }
                    }else{
                        displayOfflineAlert()
                    }
                }

            }
            else -> return super.onOptionsItemSelected(item)
        }
        // The send path also ends here, returning the superclass result.
        return super.onOptionsItemSelected(item)
    }


    companion object {
        fun newInstance() = ComposeFragment()
    }



}
