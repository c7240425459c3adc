package com.sap.litmos.utils

import android.content.Context
import android.graphics.Bitmap
import com.squareup.picasso.Picasso
import java.io.File
import java.io.FileOutputStream

/**
 * Downloads images through Picasso and keeps them as files.
 */
class PicassoUtil {

    /**
     * Fetches the image at url on a background thread and writes it as a PNG named fileName in
     * dir. A missing url or a failed download leaves no file.
     */
    fun downloadSaveImageFromUrl(context: Context, dir: String, fileName: String, url: String?) {
        if (url.isNullOrEmpty()) return
        val appContext = context.applicationContext
        Thread {
            try {
                val bitmap = Picasso.with(appContext).load(url).get()
                if (bitmap != null) {
                    FileOutputStream(File(dir, fileName)).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.start()
    }
}
