/*
 * Runs once, after the typing pause set by RecipientTextWatcher ends, and moves onto the UI thread
 * to search for the name being typed.
 */
package com.sap.litmos.features.messages

import android.text.Editable
import android.text.TextUtils
import java.util.TimerTask

internal class DelayedSearchTask(val watcher: RecipientTextWatcher, private val editable: Editable) : TimerTask() {
    override fun run() {
        watcher.fragment.mActivity!!.runOnUiThread {

            // Only the text after the last comma is searched. "Ann,Bo " gives "Bo", text with no
            // comma is used whole, and "Ann," gives an empty name, so no request is made.
            val name:String = editable.subSequence(editable.lastIndexOf(',') + 1, editable.length).toString().trim()
            if (!TextUtils.isEmpty(name)) {
                if(!watcher.fragment.isOffline) {
                    watcher.fragment.viewModel.getMessageReceipients(watcher.orgId!!, watcher.accessToken!!, name)
                }else{
                    watcher.fragment.displayOfflineAlert()
                }
            }
        }
    }


}
