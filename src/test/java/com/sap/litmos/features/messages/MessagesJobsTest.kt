package com.sap.litmos.features.messages

import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.MultiAutoCompleteTextView
import android.widget.TextView
import com.google.gson.Gson
import com.sap.litmos.data.model.GetMessageResponse
import com.sap.litmos.data.model.MessageReceipientResponse
import com.sap.litmos.data.model.MessageThreadResponse
import com.sap.litmos.release.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.Handler
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The messages tasks, each run as the user runs it, from the messages home. */
@RunWith(RobolectricTestRunner::class)
class MessagesJobsTest : MessagesScreens() {

    private fun folderNames() = rows(R.id.foldersListview).let { list -> (0 until list.childCount).map { text(list.getChildAt(it), R.id.folderName) } }

    /** Inbox, then the Welcome thread's messages. */
    private fun openWelcomeThread() {
        tap(view(R.id.relInbox))
        tap(rows(R.id.inboxListView).getChildAt(0))
    }

    /** The home shows the unread count and the learner's folders. */
    @Test
    fun homeShowsUnreadCountAndFolders() {
        assertEquals("1", view<TextView>(R.id.inbox_thread_count).text.toString())
        val folder = rows(R.id.foldersListview).getChildAt(0)
        assertEquals("Archive", text(folder, R.id.folderName))
        assertEquals("0", text(folder, R.id.thread_count))
    }

    /** The inbox lists the threads; a row opens its thread, whose row opens the detail. */
    @Test
    fun inboxRowOpensThreadAndThreadRowOpensDetail() {
        tap(view(R.id.relInbox))
        val row = rows(R.id.inboxListView).getChildAt(0)
        assertEquals(listOf("Ivan Instructor", SimpleDateFormat("MMMM dd yyyy").format(Date()), "Welcome", "1"),
            listOf(R.id.sentby, R.id.date, R.id.subject, R.id.thread_count).map { text(row, it) })
        tap(row)
        assertTrue(screen is InboxFragment && screen.requireArguments().getString("threadId") != null)
        tap(rows(R.id.inboxListView).getChildAt(0))
        assertTrue(screen is MessageDetailFragment)
    }

    /** A typed name is looked up and offered; the picked recipient gets the message. */
    @Test
    fun composeOffersRecipientsAndSends() {
        tap(view(R.id.relCreateMessage))
        val to = view<MultiAutoCompleteTextView>(R.id.recipientAutoTextView)
        to.setText("Ivan")
        waitFor { to.adapter != null }
        assertEquals("Ivan Instructor", (to.adapter.getItem(0) as MessageReceipientResponse).name)
        to.onItemClickListener.onItemClick(null, null, 0, 0)
        assertEquals("Ivan Instructor,", to.text.toString())
        view<EditText>(R.id.subject).setText("Fire drill")
        view<EditText>(R.id.body).setText("Friday at ten.")
        menu(R.id.action_send)

        assertEquals("Message sent successfully", ShadowToast.getTextOfLatestToast())
        assertTrue(screen is MessagesFragment)
        val instructor = dm.login(org, "instructor", "teach123").blockingFirst().accessToken
        val inbox = dm.getMessages(org, instructor, 0, 20).blockingFirst().body()!!.string()
        val sent = Gson().fromJson(inbox, Array<GetMessageResponse>::class.java).first()
        assertEquals("Fire drill", sent.subject)
        val thread = dm.getMessageThread(org, instructor, sent.id.toString()).blockingFirst().body()!!.string()
        assertEquals("Friday at ten.", Gson().fromJson(thread, MessageThreadResponse::class.java).messages.single().body)
    }

    /** Sent, a custom folder and an inbox search each list their threads. */
    @Test
    fun sentFolderAndSearchListTheirThreads() {
        dm.sendMessage(org, token, "See you there.", "2,", "Workshop").blockingFirst()
        val archive = dm.getMessageFolders(org, token).blockingFirst().single().id
        dm.addToFolder(org, token, "$archive", "${threads().single().id}").blockingFirst()

        tap(view(R.id.relSent))
        assertEquals("Workshop", text(rows(R.id.inboxListView).getChildAt(0), R.id.subject))
        back()
        touch(rows(R.id.foldersListview).getChildAt(0).findViewById(R.id.relTopLayer), 300f, 300f)
        assertEquals("Archive", screen.requireArguments().getString("folderName"))
        assertEquals("Welcome", text(rows(R.id.inboxListView).getChildAt(0), R.id.subject))
        back()
        tap(view(R.id.relInbox))
        view<EditText>(R.id.edtsearch).setText("intro")
        tap(view(R.id.btnsearch))
        assertTrue(screen is SentFragment)
        assertEquals("Welcome", text(rows(R.id.inboxListView).getChildAt(0), R.id.subject))
    }

    /** A tap at a folder row's end opens it; a folder needs a name; a created folder is listed, and swiping it shows the delete that removes it, and no other. */
    @Test
    fun folderIsCreatedAndDeleted() {
        touch(rows(R.id.foldersListview).getChildAt(0), 1070f, 1070f)
        assertEquals("Archive", screen.requireArguments().getString("folderName"))
        back()
        tap(view(R.id.relFolder))
        val add = dialog("dialog").requireView()
        tap(add.findViewById(R.id.btnOk))
        assertEquals(activity.getString(R.string.enter_valid_folder_name), ShadowToast.getTextOfLatestToast())
        add.findViewById<EditText>(R.id.edtFolderName).setText("Projects")
        tap(add.findViewById(R.id.btnOk))
        assertEquals(listOf("Archive", "Projects"), folderNames())

        val projects = rows(R.id.foldersListview).getChildAt(1)
        touch(projects.findViewById(R.id.relTopLayer), 400f, 200f)
        assertTrue(projects.findViewById<View>(R.id.relTopLayer).translationX < 0)
        tap(projects.findViewById(R.id.delFolders))
        assertEquals(listOf("Archive"), folderNames())
        touch(rows(R.id.foldersListview).getChildAt(0), 1070f, 1070f) // just after the delete, a tap at the row's end opens it
        assertEquals("Archive", screen.requireArguments().getString("folderName"))
        back()
        assertEquals(listOf("Archive"), folderNames())
    }

    /** In edit mode the selected thread is moved to a chosen folder; the one selected next is deleted alone once confirmed. */
    @Test
    fun selectedThreadsAreMovedAndDeleted() {
        dm.sendMessage(org, dm.login(org, "instructor", "teach123").blockingFirst().accessToken, "Bring boots.", "1,", "Site visit").blockingFirst()
        tap(view(R.id.relInbox))
        menu(R.id.action_edit)
        tap(rows(R.id.inboxListView).getChildAt(1))
        tap(view(R.id.addfolder))
        tap(rows(R.id.folderListView, dialog("folderdialog").requireView()).getChildAt(0))
        assertEquals(1, dm.getMessageFolders(org, token).blockingFirst().single().threadCount)

        menu(R.id.action_edit)
        tap(rows(R.id.inboxListView).getChildAt(0))
        menu(R.id.action_delete)
        confirm()
        assertEquals(listOf("Welcome"), threads().map { it.subject })
        assertEquals("Welcome", text(rows(R.id.inboxListView).getChildAt(0), R.id.subject))
    }

    /** Turning the device while the folder dialog waits for its folders takes that dialog's progress away. */
    @Test
    fun folderDialogsProgressGoesWithItWhenTurned() {
        val folders = CountDownLatch(1)
        server.handlers.add(0, Handler { if (it.path.endsWith("GetMessageFolders")) folders.await(5, TimeUnit.SECONDS); null })
        tap(view(R.id.relInbox))
        menu(R.id.action_edit)
        tap(view(R.id.addfolder))
        val progress = ShadowDialog.getLatestDialog()
        assertTrue(progress.isShowing)
        activity.recreate()
        folders.countDown()
        settle()
        assertFalse(progress.isShowing)
    }

    /** The page the detail's WebView is given, decoded as the WebView decodes it. */
    private fun page() = shadowOf(view<WebView>(R.id.inbox_detailed_content)).lastLoadData
        .let { assertEquals("base64", it.encoding); String(Base64.getDecoder().decode(it.data)) }

    /** The detail shows the tapped message, '#', '%' and accents too; a reply goes to its thread. */
    @Test
    fun detailShowsMessageAndReplyGoesToItsThread() {
        openWelcomeThread()
        tap(rows(R.id.inboxListView).getChildAt(0))
        assertEquals(listOf("Welcome", "Ivan Instructor", SimpleDateFormat("MMMM dd yyyy").format(Date())),
            listOf(R.id.inbox_detailed_subject, R.id.inbox_detailed_sendby, R.id.inbox_detailed_date).map { view<TextView>(it).text.toString() })
        assertTrue("intro video" in page())

        menu(R.id.action_reply)
        assertEquals("Re:Welcome", view<EditText>(R.id.subject).text.toString())
        view<EditText>(R.id.body).setText("Starting now: room #2, 100% café.")
        menu(R.id.action_send)
        assertTrue(screen is MessageDetailFragment)
        assertEquals(2, threads().single().messageCount)
        back()
        tap(rows(R.id.inboxListView).getChildAt(1))
        assertTrue("Starting now: room #2, 100% café." in page())
    }

    /** Deleting from the detail, once confirmed, removes the thread and goes back. */
    @Test
    fun detailDeleteRemovesThread() {
        openWelcomeThread()
        tap(rows(R.id.inboxListView).getChildAt(0))
        menu(R.id.action_delete)
        confirm()
        assertTrue(screen is InboxFragment)
        assertEquals(0, threads().size)
    }
}
