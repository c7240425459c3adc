/*
 * Binds a list of message folders to rows that each show the folder's tagName. Each row's
 * LinearLayout keeps its MessageFoldersResponse as a tag under the key R.id.folderName. Every row
 * shares one click listener, which reads that tag to learn which folder was picked.
 */
package com.sap.litmos.features.messages

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sap.litmos.data.model.MessageFoldersResponse
import com.sap.litmos.release.R

/**
 * The list is held by reference, and getItemCount reads its current size.
 */
class AddToFolderAdapter(private val myDataset: List<MessageFoldersResponse>, val clickListener: View.OnClickListener) :
    RecyclerView.Adapter<AddToFolderAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var txtFolderName: TextView = itemView.findViewById(R.id.foldername)
        var linFolderView: LinearLayout = itemView.findViewById(R.id.linfolder)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AddToFolderAdapter.ViewHolder {
        val linearLayout = LayoutInflater.from(parent.context)
            .inflate(R.layout.add_to_folder_item, parent, false) as LinearLayout
        return ViewHolder(linearLayout)
    }

    override fun getItemCount(): Int {
        return myDataset.size
    }

    override fun onBindViewHolder(holder: AddToFolderAdapter.ViewHolder, position: Int) {
        val folder = myDataset[position]
        holder.txtFolderName.text = folder.tagName
        // A listener that gets this view can cast getTag(R.id.folderName) back to
        // MessageFoldersResponse.
        holder.linFolderView.setTag(R.id.folderName, folder)
        holder.linFolderView.setOnClickListener(clickListener)
    }
}
