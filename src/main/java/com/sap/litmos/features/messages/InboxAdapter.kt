package com.sap.litmos.features.messages

import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.sap.litmos.data.model.GetMessageResponse
import com.sap.litmos.release.R

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import okio.ByteString

/**
 * Shows message rows. In edit mode a tap toggles the row's selection; otherwise taps go to the
 * shared onclickListener.
 */
class InboxAdapter(
    private val myDataset: List<GetMessageResponse>,
    val isEditMode: Boolean,
    val onItemCheckListener: OnItemCheckListener,
    val onclickListener: View.OnClickListener
) :
    RecyclerView.Adapter<InboxAdapter.ViewHolder>() {

    /** Ids of the messages checked in this list, so a recycled row shows its own message's box. */
    private val checkedIds = HashSet<Int>()

    /**
     * Called once for each tap in edit mode, with the row's message, after its checkbox has been
     * toggled.
     */
    interface OnItemCheckListener {
        fun onItemCheck(item: GetMessageResponse)
        fun onItemUncheck(item: GetMessageResponse)
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder.
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var txtsentby: TextView = itemView.findViewById(R.id.sentby)
        var txtdate: TextView = itemView.findViewById(R.id.date)
        var txtsubject: TextView = itemView.findViewById(R.id.subject)
        var txtthreadcount: TextView = itemView.findViewById(R.id.thread_count)
        var checkbox: CheckBox = itemView.findViewById(R.id.checkBox)

        init {
            // Taps must reach the row listener, which flips the box and reports it. A clickable
            // box would toggle itself without a callback.
            checkbox.isClickable = false;
        }

        fun setOnClickListener(onClickListener: View.OnClickListener) {
            //Adding the onclick listener to the rootlayout view
            itemView.setOnClickListener(onClickListener)
        }
    }

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // create a new view
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(R.layout.inbox_item, parent, false) as RelativeLayout

        return ViewHolder(view)
    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // get element from your dataset at this position
        // replace the contents of the view with that element
        var selMessage = myDataset[position]
        holder.txtsentby.text = selMessage.sentBy
        // A value with parentheses carries epoch milliseconds inside them, e.g. "x(1500)y" gives
        // "1500". Any other value is parsed as a UTC timestamp. Both paths pass a millisecond
        // string to getFormattedDate.
        if(selMessage.latestMessageDate.contains("(")){
            var datevalue =
                selMessage.latestMessageDate.substring(selMessage.latestMessageDate.indexOf('(') + 1, selMessage.latestMessageDate.indexOf(')'))
            holder.txtdate.text = getFormattedDate(datevalue)
        }else{
            var datevalue : String =toDate(selMessage.latestMessageDate).toString()
            holder.txtdate.text = getFormattedDate(datevalue)
        }
        holder.txtsubject.text = selMessage.subject
        holder.txtthreadcount.text = selMessage.messageCount.toString();
        // Recycled rows may still be grey from an earlier selection.
        holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        // Lets the shared click listener find the message from the tapped view.
        holder.itemView.setTag(R.id.folderName, selMessage);
        holder.itemView.setTag(R.id.exo_position, position);
        if (selMessage.messageCount == 1) {

        }
        if (isEditMode) {
            holder.checkbox.visibility = (View.VISIBLE)
            holder.checkbox.isChecked = selMessage.id in checkedIds
            holder.checkbox.setBackgroundResource(if (holder.checkbox.isChecked) R.mipmap.ic_list_check else R.mipmap.ic_list_uncheck)
            if (holder.checkbox.isChecked) holder.itemView.setBackgroundColor(Color.LTGRAY)
            // A new listener for each bind, so it captures the message at this position.
            holder.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    holder.checkbox.isChecked = (!holder.checkbox.isChecked)
                    if (holder.checkbox.isChecked) {
                        holder.checkbox.setBackgroundResource(R.mipmap.ic_list_check)
                        holder.itemView.setBackgroundColor(Color.LTGRAY)
                        checkedIds.add(selMessage.id)
                        onItemCheckListener.onItemCheck(selMessage)
                    } else {
                        holder.checkbox.setBackgroundResource(R.mipmap.ic_list_uncheck)
                        holder.itemView.setBackgroundColor(Color.TRANSPARENT)
                        checkedIds.remove(selMessage.id)
                        onItemCheckListener.onItemUncheck(selMessage)
                    }

                }
            })
        } else {
            holder.checkbox.visibility = (View.GONE)
            holder.setOnClickListener(onclickListener)
        }
    }
    /**
     * Returns false only when decoding throws.
     */
    fun isBase64Encoded(value : String ): Boolean
    {
        return try {
            val decodedBytes: ByteArray = Base64.decode(value, 0)
            BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
            true // It is a base64 encoded String
        } catch (e: java.lang.Exception) {
            false // It is not a base64 encoded String
        }
    }
    /**
     * Returns the Base64 input decoded as UTF-8, or "" when decoding fails.
     */
    private fun decodeString(encoded:String):String {
        try {
            try {
                val base64 = Base64.decode(encoded,0)
                return String(base64, Charset.forName("UTF-8"))

            } catch(e : UnsupportedEncodingException) {
                e.printStackTrace()
            } catch (e : IllegalArgumentException){
                e.printStackTrace()
            } catch (e : Exception){
                e.printStackTrace()
            }
        } catch (e : Throwable) {
            return ""

        }

        return ""
    }

    private fun decodeData(body : String) : String {
        // Strips the "[text=" prefix and every "]" from the ByteString's string form, including
        // any "]" in the content itself.
        return ByteString.decodeBase64(body).toString().replace("[text=","").replace("]","")
    }
    // Return the size of your dataset (invoked by the layout manager)
    override fun getItemCount() = myDataset.size
    // Formats a date given as epoch milliseconds
    fun getFormattedDate(date: String): String {
        // Gives the full month name in the default locale and uses the device's default time zone.
        val outputFormatter = SimpleDateFormat("MMMM dd yyyy")
        // Throws NumberFormatException unless the text is a whole number.
        return outputFormatter.format(Date(date.toLong())).toString()
    }

    /**
     * The 'Z' is matched as a literal, so the time zone is set to UTC explicitly. Returns epoch
     * milliseconds and throws ParseException when the text does not match.
     */
    private fun toDate(
        text: String,
        dateFormat: String = "yyyy-MM-dd'T'HH:mm:ss'Z'",
        timeZone: TimeZone = TimeZone.getTimeZone("UTC")
    ):Long {
        val format = SimpleDateFormat(dateFormat, Locale.getDefault())
        format.timeZone = timeZone
        val date = format.parse(text)
        return date.time
    }
}
