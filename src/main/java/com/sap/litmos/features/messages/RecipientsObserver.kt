/*
 * Turns each non-null recipient search result into a new dropdown adapter on the recipient field
 * and opens the dropdown. It also attaches a click listener that reaches the fragment through this
 * observer.
 */
package com.sap.litmos.features.messages

import androidx.lifecycle.Observer
import com.sap.litmos.data.model.MessageReceipientResponse
import kotlinx.android.synthetic.main.compose_fragment.*

internal class RecipientsObserver(val fragment: ComposeFragment):Observer<List<MessageReceipientResponse>>{
     override fun onChanged( receipientslist: List<MessageReceipientResponse>?) {
         // A null list leaves the current dropdown as it is.
         if (receipientslist!=null){
                val adapter = ReceipientAdapter(fragment.mActivity!!, android.R.layout.simple_dropdown_item_1line,receipientslist.toTypedArray())

                fragment.recipientAutoTextView.setAdapter(adapter)
                fragment.recipientAutoTextView.showDropDown()
                fragment.recipientAutoTextView.onItemClickListener= RecipientClickListener(this)
         }


    }


}
