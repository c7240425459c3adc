/*
 * Describes one asset download as a row of the asset_download table, whose columns must stay in
 * step with the CREATE TABLE in MIGRATION_3_4.
 */
package com.sap.litmos.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Every field has a default, so Kotlin generates a no-argument constructor that Room can use. id
 * stays null until insert so that autoGenerate assigns it, progress fields start at 0, and
 * isCancel starts at false.
 */
@Entity(tableName = "asset_download")
data class AssetFile (

        @PrimaryKey(autoGenerate = true) var id: Long? = null,
        @ColumnInfo(name = "fileName") var fileName: String? = null,
        @ColumnInfo(name = "courseName") var courseName: String? = null,
        @ColumnInfo(name ="totalLength") var totalLength: Long? = 0,
        @ColumnInfo(name ="downloadedLength") var downloadedLength: Long? = 0,
        @ColumnInfo(name ="status") var status: String? = null,
        @ColumnInfo(name ="percentDownloaded") var percentDownloaded: Int? = 0,
        @ColumnInfo(name ="assetId") var assetId: String? = null,
        @ColumnInfo(name = "localFilePath") var localFilePath: String? = null,
        @ColumnInfo(name = "serverUrl") var serverUrl: String? = null,
        @ColumnInfo(name = "fileType") var fileType: String? = null,
        @ColumnInfo(name = "mimeType") var mimeType: String? = null,
        @ColumnInfo(name = "isCancel") var isCancel: Boolean? = false,
        @ColumnInfo(name = "uniqueId") var uniqueId: String? = null
)
