/*
 * Room entity for one downloaded course file, holding its identity, byte counts and percent
 * progress, status, cancel and captions flags, and local and server locations.
 */
package com.sap.litmos.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class DownloadFile(
    @PrimaryKey(autoGenerate = true) var id: Long?,
    var fileName: String? = null,
    var courseName:String? = null,
    var totalLength: Long? = 0L,
    var downloadedLength: Long? = 0L,
    var status: String? = null,
    var percentDownloaded: Int? = 0,
    var moduleId: String? = null,
    var courseId: String? = null,
    var localFilePath: String? = null,
    var serverUrl: String? = null,
    var isCancel: Boolean? = false,
    var uniqueId: String? = null,
    var isCaptionsDownloaded: Boolean = false
) {
    /**
     * Leaves id null, so an insert lets Room generate the key.
     */
    constructor() :this(null, null, null, 0L, 0L, null, 0, null, null, null, null,false, null, false)
}
