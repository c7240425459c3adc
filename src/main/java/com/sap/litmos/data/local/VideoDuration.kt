/*
 * Stores, as a Room table row, a module's current video play position and total video length, with
 * course and unique ids and a synced flag.
 */
package com.sap.litmos.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class VideoDuration(
    @PrimaryKey var id: Long?,
    var moduleId: String? = null,
    var videoCurrentPlayDuration: Int? = 0,
    var videoTotalDuration: Int? = 0,
    var isSynced : Boolean? =false,
    var courseId : String? = null,
    var uniqueId : String? = null,
) {
    /**
     * No-argument form: id is null and every other field keeps its default value.
     */
    constructor() : this(null, null, 0, 0, false, null, null)
}
