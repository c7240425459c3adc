package com.sap.litmos.features.messages

import android.widget.EditText
import android.widget.FrameLayout
import android.widget.MultiAutoCompleteTextView
import com.sap.litmos.data.model.GetMessageResponse
import com.sap.litmos.release.R
import com.sap.litmos.release.StartActivity
import com.sap.litmos.utils.SharedPrefManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The rules and error paths under the messages screens. */
@RunWith(RobolectricTestRunner::class)
class MessagesRulesTest : MessagesScreens() {

    /** Body, subject, recipients: each missing one, or a typed name not picked from the results, is refused in that order with its message, and nothing is sent. */
    @Test
    fun composeRefusesMissingBodySubjectOrRecipients() {
        tap(view(R.id.relCreateMessage))
        val expected = listOf(R.string.enter_valid_message, R.string.enter_valid_subject, R.string.enter_valid_recipient)
        for ((field, message) in listOf(null to expected[0], R.id.body to expected[1], R.id.subject to expected[2])) {
            field?.let { view<EditText>(it).setText("Filled") }
            menu(R.id.action_send)
            assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast())
        }
        view<MultiAutoCompleteTextView>(R.id.recipientAutoTextView).setText("Nobody,")
        menu(R.id.action_send)
        assertEquals(activity.getString(R.string.enter_valid_recipient), ShadowToast.getTextOfLatestToast())
        assertEquals(0, threads("Sent").size)
    }

    /** The inbox reads a date as /Date(milliseconds)/ or as UTC yyyy-MM-ddTHH:mm:ssZ. */
    @Test
    fun inboxRowsReadBothDateForms() {
        val dates = listOf("/Date(1579089600000)/", "2020-01-15T12:00:00Z").map { date ->
            val inbox = InboxFragment()
            val adapter = InboxAdapter(listOf(GetMessageResponse(null, 1, "S", date, 1, "A", false, null, null)), false, inbox, inbox)
            val holder = adapter.onCreateViewHolder(FrameLayout(activity), 0)
            adapter.onBindViewHolder(holder, 0)
            holder.txtdate.text.toString()
        }
        assertEquals(listOf("January 15 2020", "January 15 2020"), dates)
    }

    /** In edit mode a checked row's holder, recycled for another message, shows that one unchecked, and a tap checks it. */
    @Test
    fun recycledRowShowsItsOwnMessagesCheck() {
        val events = mutableListOf<String>()
        val listener = object : InboxAdapter.OnItemCheckListener {
            override fun onItemCheck(item: GetMessageResponse) { events += "check ${item.id}" }
            override fun onItemUncheck(item: GetMessageResponse) { events += "uncheck ${item.id}" }
        }
        val rows = (1..2).map { GetMessageResponse(null, it, "S$it", "/Date(1579089600000)/", 1, "A", false, null, null) }
        val adapter = InboxAdapter(rows, true, listener, InboxFragment())
        val holder = adapter.onCreateViewHolder(FrameLayout(activity), 0)
        adapter.onBindViewHolder(holder, 0)
        holder.itemView.performClick()
        adapter.onBindViewHolder(holder, 1)
        assertFalse(holder.checkbox.isChecked)
        holder.itemView.performClick()
        adapter.onBindViewHolder(holder, 0)
        assertTrue(holder.checkbox.isChecked)
        assertEquals(listOf("check 1", "check 2"), events)
    }

    /** A session the server no longer knows sends the user back to sign in, the token dropped. */
    @Test
    fun invalidTokenReturnsToLogin() {
        SharedPrefManager.getInstance(activity).saveUser("learner", "expired", false)
        tap(view(R.id.relInbox))
        val started = generateSequence { shadowOf(activity).nextStartedActivity }.map { it.component?.className }.toList()
        assertTrue(StartActivity::class.java.name in started)
        assertNull(SharedPrefManager.getInstance(activity).getAccessToken)
    }
}
