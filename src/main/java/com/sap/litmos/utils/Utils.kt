package com.sap.litmos.utils

import android.app.Activity
import android.net.Uri
import android.provider.MediaStore

class Utils {

    /**
     * The file path behind a picked image: a file URI's own path, or the path the media store
     * keeps for a content URI. Null when the provider gives no file path.
     */
    fun getPathFromUri(activity: Activity, uri: Uri): String? {
        if (uri.scheme == "file") return uri.path
        val projection = arrayOf(MediaStore.Images.Media.DATA)
        activity.contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
            val column = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
            if (column >= 0 && cursor.moveToFirst()) return cursor.getString(column)
        }
        return null
    }

    companion object {
        fun newInstance() = Utils()
    }
}
