/*
 * Shows message folders in a list, one row per folder with its tag name and thread count. The
 * caller supplies one click listener for every delete button and one touch listener for every
 * row's top layer. To tell rows apart, the listeners rely on each row's position, stored as a tag
 * on both views.
 */
package com.sap.litmos.features.messages

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.sap.litmos.data.model.MessageFoldersResponse
import com.sap.litmos.release.R

class MessageAdapter(
        private val myDataset: List<MessageFoldersResponse>,
        val clickListener: View.OnClickListener, val touchListener: View.OnTouchListener) :
        RecyclerView.Adapter<MessageAdapter.ViewHolder>() {

    /**
     * Looks up the row's four views once per inflated row, so binding does no repeated lookups.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var txtFolderName: TextView = itemView.findViewById(R.id.folderName)
        var txtFolderMsgCount: TextView = itemView.findViewById(R.id.thread_count)
        var btnDeleteFolder: Button = itemView.findViewById(R.id.delFolders)
        var topLayer: RelativeLayout = itemView.findViewById(R.id.relTopLayer)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(R.layout.messages_folder_item, parent, false) as RelativeLayout

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val folder = myDataset[position]
        holder.txtFolderName.text = folder.tagName
        holder.txtFolderMsgCount.text = folder.threadCount.toString()
        // Set on every bind, so a recycled row always shows its count.
        holder.txtFolderMsgCount.visibility = View.VISIBLE
        holder.btnDeleteFolder.setOnClickListener(clickListener)
        holder.topLayer.setOnTouchListener(touchListener)
        // Holders are recycled, so the position tag is rewritten on each bind. For example,
        // binding position 2 tags both views with 2, so either listener can read 2 to find that
        // folder.
        holder.topLayer.setTag(R.id.folderName, position)
        holder.btnDeleteFolder.setTag(R.id.folderName, position)
    }

    override fun getItemCount() = myDataset.size

}
