package com.sap.litmos.features.offlinevideos

import android.media.ThumbnailUtils
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sap.litmos.data.local.DownloadFile
import com.sap.litmos.release.R

/**
 * Lists downloaded files. The row position is stored as a tag so the shared listeners can tell
 * which row was touched.
 */
class OfflineAdapter(private var myDataset: List<DownloadFile>, val clickListener: View.OnClickListener,
                     val touchListener: View.OnTouchListener) : RecyclerView.Adapter<OfflineAdapter.ViewHolder>() {
    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder.
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var txtName: TextView = itemView.findViewById(R.id.videoName)
        var txtCancel: TextView = itemView.findViewById(R.id.txtCancel)
        var progressText: TextView = itemView.findViewById(R.id.txtPercentage)
        var imgFolders: ImageView = itemView.findViewById(R.id.imgFolder)
        var imgDeleteFolder: ImageView = itemView.findViewById(R.id.delFolders)
        var topLayer: RelativeLayout = itemView.findViewById(R.id.toplayer)
        var progressBar: ProgressBar = itemView.findViewById(R.id.progress_bar)
    }

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): OfflineAdapter.ViewHolder {
        // create a new view
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.offline_list_item, parent, false) as RelativeLayout
        return ViewHolder(view)
    }

    /**
     * This only swaps the list; rows on screen keep their old contents until the adapter is
     * notified.
     */
    fun setData(dataSet: List<DownloadFile>) {
        myDataset = dataSet
    }

    // Replace the contents of a view (invoked by the layout manager)

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        val videoFile = myDataset[position]
        holder.txtName.text = videoFile.fileName
        // The !! throws if percentDownloaded is null. A value of 100 or more counts as complete.
        if (videoFile.percentDownloaded!! >= 100) {
            // Rows are recycled, so each branch sets the visibility of all three progress views.
            holder.progressText.visibility = View.GONE
            holder.progressBar.visibility = View.GONE
            holder.txtCancel.visibility = View.GONE
            // The thumbnail can be null, for example for an unreadable file. That clears the
            // image.
            val thumb =
                ThumbnailUtils.createVideoThumbnail(videoFile.localFilePath, MediaStore.Images.Thumbnails.MICRO_KIND)
            holder.imgFolders.setImageBitmap(thumb)
        } else {
            holder.progressText.visibility = View.VISIBLE
            holder.progressBar.visibility = View.VISIBLE
            holder.txtCancel.visibility = View.VISIBLE
            holder.progressBar.progress = videoFile.percentDownloaded!!
            holder.progressText.text = videoFile.percentDownloaded!!.toString() + "%"
            holder.imgFolders.setImageResource(R.mipmap.ic_folder)
        }

        holder.imgDeleteFolder.setOnClickListener(clickListener)
        holder.topLayer.setOnTouchListener(touchListener)
        // The position is the one at bind time, stored under R.id.folderName on each clickable
        // view.
        holder.topLayer.setTag(R.id.folderName, position)
        holder.imgDeleteFolder.setTag(R.id.folderName, position)
        holder.txtCancel.setOnClickListener(clickListener)
        holder.txtCancel.setTag(R.id.folderName, position)

    }

    // Return the size of your dataset (invoked by the layout manager)
    override fun getItemCount() = myDataset.size
}
