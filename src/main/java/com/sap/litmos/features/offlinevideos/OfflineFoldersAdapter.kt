package com.sap.litmos.features.offlinevideos

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sap.litmos.release.R

/**
 * Folder names shown in the same offline_list_item layout as downloaded files. The list is fixed
 * when the adapter is built.
 */
class OfflineFoldersAdapter(val myDataset: List<String>, val clickListener: View.OnClickListener,
                            val touchListener: View.OnTouchListener) :
    RecyclerView.Adapter<OfflineFoldersAdapter.ViewHolder>() {
    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder.
    // Each data item is just a string in this case that is shown in a TextView.
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var topLayer: RelativeLayout = itemView.findViewById(R.id.toplayer)
        var txtName: TextView = itemView.findViewById(R.id.videoName)
        var progressText: TextView = itemView.findViewById(R.id.txtPercentage)
        var progressBar: ProgressBar = itemView.findViewById(R.id.progress_bar)
        var imgFolders: ImageView = itemView.findViewById(R.id.imgFolder)
        var imgDeleteFolder: ImageView = itemView.findViewById(R.id.delFolders)
        var txtCancel: TextView = itemView.findViewById(R.id.txtCancel)

    }

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): OfflineFoldersAdapter.ViewHolder {
        // create a new view
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.offline_list_item, parent, false) as RelativeLayout
        return ViewHolder(view)
    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element

        val file = myDataset[position]
        holder.txtName.text = file
        // Folders have no download progress, so the progress views and cancel text are always
        // hidden here.
        holder.progressBar.visibility = View.GONE
        holder.progressText.visibility = View.GONE
        holder.txtCancel.visibility = View.GONE
        // One listener serves every row. It reads the R.id.folderName tag set below to find the
        // position.
        holder.imgDeleteFolder.setOnClickListener(clickListener)
        holder.topLayer.setOnTouchListener(touchListener)
        holder.topLayer.setTag(R.id.folderName, position)
        // txtCancel gets no listener or tag here, since it is never shown.
        holder.imgDeleteFolder.setTag(R.id.folderName, position)

    }

    // Return the size of your dataset (invoked by the layout manager)
    override fun getItemCount() = myDataset.size
}
