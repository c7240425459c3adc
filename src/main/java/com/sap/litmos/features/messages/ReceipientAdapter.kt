package com.sap.litmos.features.messages

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.sap.litmos.data.model.MessageReceipientResponse
import com.sap.litmos.release.MainActivity

class ReceipientAdapter(
    internal var mContext: Context,
    internal var layoutResourceId: Int,
    data: Array<MessageReceipientResponse>
) :
    ArrayAdapter<MessageReceipientResponse>(mContext, layoutResourceId, data) {
    internal var data: Array<MessageReceipientResponse>? = data

    /**
     * mContext must be a MainActivity, because its inflater is taken by cast. Any exception while
     * binding is printed, and the row is returned without its text set.
     */
    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        var view = view
        try {
            if (view == null) {
                val inflater = (mContext as MainActivity).layoutInflater
                view = inflater.inflate(layoutResourceId, parent, false)
            }

            val recipient = data!![position]
            val spinnerText = view!!.findViewById<View>(android.R.id.text1) as TextView
            spinnerText.text = recipient.name
            // Text is forced to black whatever colour the row layout sets.
            spinnerText.setTextColor(Color.BLACK);
        } catch (e: NullPointerException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return view!!
    }


}
