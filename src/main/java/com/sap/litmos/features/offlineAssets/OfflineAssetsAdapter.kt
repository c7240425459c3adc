/*
 * Binds a list of AssetFile records to rows of offline_list_item. While a file is still
 * downloading, its row shows a progress bar, a percentage and a cancel link. Once it reaches 100
 * percent, the row shows a video thumbnail instead. The owner supplies one touch listener and one
 * click listener, which every row shares. Each row's delete icon, cancel link and top layer carry
 * the row position under the R.id.folderName tag, so the listener can find the record.
 */
package com.sap.litmos.features.offlineAssets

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

import com.sap.litmos.data.local.AssetFile
import com.sap.litmos.release.R

class OfflineAssetsAdapter(
    private var myDataset: List<AssetFile>,
    val clickListener: View.OnClickListener,
    val touchListener: View.OnTouchListener
) : RecyclerView.Adapter<OfflineAssetsAdapter.ViewHolder>() {

    /**
     * Looks up the row's child views once per inflated row, so binding does no further lookups.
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

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // create a new view
        val adapterLayout = LayoutInflater.from(parent.context)
            .inflate(R.layout.offline_list_item, parent, false)
        // The layout root must be a RelativeLayout, or this cast throws a ClassCastException while
        // the row is being created.
        val offlineAssets = adapterLayout as RelativeLayout
        return ViewHolder(offlineAssets)
    }

    /**
     * Replaces the list without notifying the RecyclerView, so rows only refresh after the caller
     * also calls a notify method.
     */
    fun setData(dataSet: List<AssetFile>) {
        myDataset = dataSet
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val currentFile: AssetFile = myDataset[position]
        holder.txtName.text = currentFile.fileName
        val progress: Int = currentFile.percentDownloaded!!
        // A value of 42 sets the bar to 42, shows "42%" and uses the folder icon. A value of 100
        // or more hides all three progress views and shows a micro thumbnail built from the local
        // file. That thumbnail may be null, which leaves the image empty.
        if (progress >= 100) {
            holder.progressText.visibility = View.GONE
            holder.progressBar.visibility = View.GONE
            holder.txtCancel.visibility = View.GONE
            val bitmap: Bitmap? = ThumbnailUtils.createVideoThumbnail(
                currentFile.localFilePath,
                MediaStore.Video.Thumbnails.MICRO_KIND
            )
            holder.imgFolders.setImageBitmap(bitmap)
        } else {
            holder.progressText.visibility = View.VISIBLE
            holder.progressBar.visibility = View.VISIBLE
            holder.txtCancel.visibility = View.VISIBLE
            holder.progressBar.progress = progress
            holder.progressText.text = "$progress%"
            holder.imgFolders.setImageResource(R.mipmap.ic_folder)
        }
        holder.imgDeleteFolder.setOnClickListener(clickListener)
        holder.topLayer.setOnTouchListener(touchListener)
        // The tag is rewritten on every bind because recycled rows move between positions, and the
        // fragment reads it to index its list.
        holder.topLayer.setTag(R.id.folderName, position)
        holder.imgDeleteFolder.setTag(R.id.folderName, position)
        holder.txtCancel.setOnClickListener(clickListener)
        holder.txtCancel.setTag(R.id.folderName, position)
    }

    override fun getItemCount() = myDataset.size

}
