/*
 * Shows one message from a message thread and offers delete and reply actions for it.
 * onViewCreated reads the thread id, message index and folder name from the arguments, asks
 * MessagesViewModel for the thread and watches its LiveData. When the thread arrives, the chosen
 * message's subject, sender and date fill the text views and its HTML body loads into a WebView.
 * The options menu works on the same ViewModel state: delete sends a request for the stored
 * threadId, and reply passes the thread's first message to the reply screen.
 */
package com.sap.litmos.features.messages

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.Navigation

import com.sap.litmos.data.model.MessageThreadResponse
import com.sap.litmos.features.BaseFragment
import com.sap.litmos.release.MainActivity
import com.sap.litmos.release.R
import com.sap.litmos.utils.SharedPrefManager

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import okio.ByteString

class MessageDetailFragment : BaseFragment() {
    private lateinit var viewModel: MessagesViewModel
    /**
     * Position of the shown message within the thread's message list; taken from the "index"
     * argument and 0 until then.
     */
    private var index: Int = 0
    /**
     * Both lateinit values are assigned in onViewCreated, so nothing may read them before the view
     * exists.
     */
    private lateinit var threadId: String
    private lateinit var title: String


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.message_detail_view, container, false)
    }

    /**
     * In the fragment lifecycle this runs after onViewCreated, so title is already set when it is
     * passed to the navigation drawer.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Without this call, onCreateOptionsMenu is never invoked and the delete and reply actions
        // never appear.
        setHasOptionsMenu(true)

        if (title != null) {
            (mActivity as MainActivity).lockNavigationDrawer(title)
        } else {
            (mActivity as MainActivity).lockNavigationDrawer(getString(R.string.messages))
        }

    }


    companion object {
        fun newInstance(): MessageDetailFragment {
            return MessageDetailFragment()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(MessagesViewModel::class.java)


        // A missing argument reaches toString() as null and becomes the text "null".
        threadId = requireArguments().getString("threadId").toString()
        index = requireArguments().getInt("index")


        // Only the "Inbox" and "Sent" folders get localized titles; any other folder name is shown
        // exactly as received.
        if ("Inbox" == requireArguments().getString("folderName").toString()) {
            title = getString(R.string.inbox)
        } else if ("Sent" == requireArguments().getString("folderName").toString()) {
            title = getString(R.string.sent)
        } else {
            title = requireArguments().getString("folderName").toString()
        }


        // The thread is requested only when an access token is stored; without one nothing is
        // fetched and the view stays empty.
        if (SharedPrefManager.getInstance(mActivity!!).getAccessToken != null) {
            val orgId = SharedPrefManager.getInstance(mActivity!!).getOrgId
            if (!this.isOffline) {
                viewModel.getMessageThread(
                    orgId!!, SharedPrefManager.getInstance(mActivity!!).getAccessToken!!, threadId,
                    "fromDetails"
                )

            } else {
                // When offline, no request is sent, so messageThread stays unset and the observer
                // below never fills the view.
                displayOfflineAlert()
            }


        }
        // The tapped message fills the detail view; a thread without that index shows its first.
        val messageThreadDetailsObserver = object : Observer<MessageThreadResponse> {
            override fun onChanged(messageThread: MessageThreadResponse?) {

                if (messageThread != null) {
                    val threadDetails = messageThread.messages.getOrElse(index) { messageThread.messages[0] }
                    val subject = threadDetails.subject
                    val body = threadDetails.body
                    val senderPrefix = requireView().findViewById<TextView>(R.id.sender_prefix_txt)
                    // The "{0}" placeholder is replaced by a space, because the sender's name goes
                    // into its own TextView.
                    senderPrefix.text = getString(R.string.from).replace("{0}", " ")

                    val detailedSubject = requireView().findViewById<TextView>(R.id.inbox_detailed_subject)
                    detailedSubject.text = subject

                    val detailedDate = requireView().findViewById<TextView>(R.id.inbox_detailed_date)
                    // sentDate is parsed as UTC into epoch milliseconds, turned into a string, and
                    // then parsed back to a Long by getFormattedDate.
                    detailedDate.text = getFormattedDate(toDate(threadDetails.sentDate).toString())

                    val detailedSendBy = requireView().findViewById<TextView>(R.id.inbox_detailed_sendby)
                    detailedSendBy.text = threadDetails.sender.fullName


                    val detailedContent = requireView().findViewById<WebView>(R.id.inbox_detailed_content)
                    // Sent as base64, so a '#', '%' or non-ASCII character in the body is not read as
                    // URL encoding.
                    detailedContent.loadData(Base64.encodeToString(body.toByteArray(Charset.forName("UTF-8")), Base64.NO_WRAP), "text/html; charset=UTF-8", "base64")

                } else {
                    Toast.makeText(context, R.string.empty_message, Toast.LENGTH_SHORT).show()

                }
            }
        }


        // Every observer is bound to viewLifecycleOwner, so updates stop once the view is
        // destroyed and never touch a missing view.
        viewModel.isLoading.observe(viewLifecycleOwner, loadingObserver)

        viewModel.isNavigateToLogin.observe(viewLifecycleOwner, navigateToLoginObserver)

        viewModel.errorMessage.observe(viewLifecycleOwner, errorMessageObserver)

        viewModel.errorCode.observe(viewLifecycleOwner, errorCodeObserver)

        viewModel.fileDownloaded.observe(viewLifecycleOwner, downloadCompleteObserver)

        viewModel.messageThread.observe(viewLifecycleOwner, messageThreadDetailsObserver)


    }

    fun isBase64Encoded(text: String): Boolean {
        try {
            val decodedString = Base64.decode(text, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)
            return true
        } catch (e: Exception) {
            return false
        }

    }


    private fun decodeString(encodedString: String): String {
        try {
            try {
                return String(Base64.decode(encodedString, Base64.DEFAULT), Charset.forName("UTF-8"))

            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
                return ""
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
                return ""
            } catch (e: Exception) {
                e.printStackTrace()
                return ""
            }

        } catch (throwable: Throwable) {
        }

        return ""
    }

    private fun decodeData(body: String): String {

        return ByteString.decodeBase64(body)
            .toString()
            .replace("[text=", "")
            .replace("]", "")

    }

    /**
     * The Long goes through SimpleDateFormat, which uses the device's default locale and time
     * zone. For example, 1583451000000 (2020-03-05T23:30:00Z) gives "March 05 2020" in UTC, but
     * "March 06 2020" on a device set ahead of UTC.
     */
    fun getFormattedDate(date: String): String {
        val dateVal = date.toLong()
        return SimpleDateFormat("MMMM dd yyyy").format(Date(dateVal)).toString()
    }

    /**
     * Returns epoch milliseconds. The 'T' and 'Z' are literals, and the time zone is forced to
     * UTC, so the input is always read as UTC whatever the device setting.
     */
    private fun toDate(
        string: String,
        format: String = "yyyy-MM-dd'T'HH:mm:ss'Z'",
        tz: TimeZone = TimeZone.getTimeZone("UTC")
    ): Long {
        val formatter = SimpleDateFormat(format, Locale.getDefault())
        formatter.timeZone = tz
        // If the string does not match the pattern, parse throws a ParseException, which this
        // method does not catch.
        val date = formatter.parse(string)
        return date!!.time
    }

    override fun onDetach() {
        super.onDetach()

    }


    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.reply_delete_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            R.id.action_delete -> {
                // With no stored token no dialog is shown, and the click falls through to the
                // superclass result.
                if (SharedPrefManager.getInstance(mActivity!!).getAccessToken != null) {
                    val orgId = SharedPrefManager.getInstance(mActivity!!).getOrgId
                    // The request is sent only after the user confirms. The screen closes even
                    // when offline, in which case the message is not deleted.
                    val okDialogClickListener = DialogInterface.OnClickListener { dialogInterface, _ ->
                        dialogInterface.dismiss()
                        if (!isOffline) {
                            viewModel.deleteMessage(
                                orgId!!, SharedPrefManager.getInstance(mActivity!!).getAccessToken!!, threadId
                            )
                        } else {
                            displayOfflineAlert()
                        }
                        (mActivity as MainActivity).onBackPressed()
                    }
                    // Cancel only closes the dialog; the screen and the message stay as they are.
                    val cancelDialogOnClickListener =
                        DialogInterface.OnClickListener { dialogInterface, _ -> dialogInterface.dismiss() }

                    AlertDialog.Builder(mActivity)
                        .setMessage(R.string.delete_messages)
                        .setPositiveButton(R.string.delete, okDialogClickListener)
                        .setNegativeButton(R.string.cancel, cancelDialogOnClickListener)
                        .show()
                }

            }
            R.id.action_reply -> {
                val bundle = Bundle()
                // Reply works only after the thread has loaded with at least one message;
                // otherwise the tap does nothing.
                val threadDetails = viewModel.messageThread.value?.messages
                if (threadDetails != null && threadDetails.isNotEmpty()) {

                    // The recipient and subject come from the thread's first message, not the one
                    // at index, so the reply goes to that first message's sender.
                    val thread = threadDetails[0]
                    val subject = thread.subject
                    val threadCreatedBy = thread.sender

                    bundle.putInt("receipientId", threadCreatedBy.id)
                    bundle.putString("receipientName", threadCreatedBy.fullName)
                    bundle.putString("subject", subject)
                    // These bundle keys must match the ones the reply destination reads; a renamed
                    // key there would arrive as missing.
                    bundle.putString("threadId", thread.threadId.toString())

                    Navigation.findNavController(requireView()).navigate(R.id.actionReplyMessage, bundle)
                }

            }
            // Only the home item reports itself as handled; delete and reply return whatever the
            // superclass decides.
            android.R.id.home -> {
                (mActivity as MainActivity).onBackPressed()
                return true
            }

        }

        return super.onOptionsItemSelected(item)
    }
}
