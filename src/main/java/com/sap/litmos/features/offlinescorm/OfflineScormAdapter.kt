/*
 * Shows downloaded SCORM file records as RecyclerView rows. Unfinished downloads get a progress
 * bar, a percentage and a cancel link, and finished ones get a video thumbnail taken from the
 * local path. The owner supplies one click listener and one touch listener, which all rows share.
 * Each interactive view carries its row position as a tag under R.id.folderName so the owner can
 * find the matching record.
 */
package com.sap.litmos.features.offlinescorm

import android.graphics.Bitmap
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

import com.sap.litmos.data.local.DownloadScormFile
import com.sap.litmos.release.R

class OfflineScormAdapter(
        private var myDataset: List<DownloadScormFile>,
        val clickListener: View.OnClickListener,
        val touchListener: View.OnTouchListener
) : RecyclerView.Adapter<OfflineScormAdapter.ViewHolder>() {

    /**
     * Child views are looked up once per inflated row, not on each bind.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var txtName: TextView = itemView.findViewById(R.id.videoName)
        var txtCancel: TextView = itemView.findViewById(R.id.txtCancel)
        var progressText: TextView = itemView.findViewById(R.id.txtPercentage)
        var imgFolders: ImageView = itemView.findViewById(R.id.imgFolder)
        var imgDeleteFolder: ImageView = itemView.findViewById(R.id.delFolders)
        var topLayer: RelativeLayout = itemView.findViewById(R.id.toplayer)
        var progressBar: ProgressBar = itemView.findViewById(R.id.progress_bar)
    }

    override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
    ): ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.offline_list_item, parent, false) as RelativeLayout
        return ViewHolder(v)
    }


    /**
     * Only swaps the list; the caller must call notifyDataSetChanged for the rows to redraw.
     */
    fun setData(dataSet: List<DownloadScormFile>) {
        myDataset = dataSet
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val dataModel = myDataset[position]

        holder.txtName.text = dataModel.fileName
        // Anything but exactly 100, null included, counts as in progress: 42 shows "42%" and null
        // shows "0%".
        if (dataModel.percentDownloaded == null || dataModel.percentDownloaded != 100) {
            holder.progressText.visibility = View.VISIBLE
            holder.progressBar.visibility = View.VISIBLE
            holder.txtCancel.visibility = View.VISIBLE

            holder.progressBar.progress = dataModel.percentDownloaded ?: 0
            holder.progressText.text = (dataModel.percentDownloaded ?: 0).toString() + "%"
            holder.imgFolders.setImageResource(R.mipmap.ic_folder)
        } else {
            holder.progressText.visibility = View.GONE
            holder.progressBar.visibility = View.GONE
            holder.txtCancel.visibility = View.GONE

            // If no frame can be decoded this is null, which clears the image.
            val thumb: Bitmap? = ThumbnailUtils.createVideoThumbnail(
                    dataModel.localFilePath,
                    MediaStore.Video.Thumbnails.MICRO_KIND
            )
            holder.imgFolders.setImageBitmap(thumb)
        }
        holder.imgDeleteFolder.setOnClickListener(clickListener)
        holder.topLayer.setOnTouchListener(touchListener)
        // Tags are reset on every bind because recycled rows change position. The owner indexes
        // its own list with them, so both lists must keep the same order.
        holder.topLayer.setTag(R.id.folderName,position)
        holder.imgDeleteFolder.setTag(R.id.folderName,position)
        holder.txtCancel.setOnClickListener(clickListener)
        holder.txtCancel.setTag(R.id.folderName,position)
    }

    override fun getItemCount() = myDataset.size
}
