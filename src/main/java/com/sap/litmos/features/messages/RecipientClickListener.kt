/*
 * Handles a pick from the recipient dropdown by adding the name and id to the view model's map and
 * the name to the fragment's comma list.
 */
package com.sap.litmos.features.messages

import android.view.View
import android.widget.AdapterView
import kotlinx.android.synthetic.main.compose_fragment.*

internal class RecipientClickListener(private val observer: RecipientsObserver) :AdapterView.OnItemClickListener{
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val message = observer.fragment.viewModel.receipientList.value?.get(position)
        observer.fragment.viewModel.selectedReceipientIdsMap!!.put(message!!.name,message.id)
        observer.fragment.receipientText += message.name.trim()+","
        // The field is rebuilt from receipientText, which replaces the partly typed word: "Ann,Bo"
        // plus a pick of Bob gives "Ann,Bob,". The trailing comma leaves an empty token, so the
        // delayed search makes no request.
        observer.fragment.recipientAutoTextView.setText(observer.fragment.receipientText)
        observer.fragment.recipientAutoTextView.setSelection(observer.fragment.recipientAutoTextView.text.length)
        // Removing the adapter drops the old suggestions until the next result list arrives.
        observer.fragment.recipientAutoTextView.setAdapter(null)
    }

}
