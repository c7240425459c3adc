/*
 * Watches the recipient field and delays each recipient search through the fragment's timer.
 */
package com.sap.litmos.features.messages

import android.text.Editable
import android.text.TextWatcher
import java.util.Timer

internal class RecipientTextWatcher(val fragment:ComposeFragment , val orgId: String?, val accessToken: String?):TextWatcher{
    override fun afterTextChanged(s: Editable) {
        // Restart the 500 ms delay so the recipient lookup runs only after typing pauses
        fragment.timer.cancel()
        // A cancelled java.util.Timer can't schedule new tasks, so a new one is created on every
        // edit.
        fragment.timer = Timer()
        fragment.timer.schedule(DelayedSearchTask(this,s), 500)
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

    }


}
