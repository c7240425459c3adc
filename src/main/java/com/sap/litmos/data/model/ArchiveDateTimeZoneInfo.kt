/*
 * Gson model of one time zone record, carrying its id, display, standard and daylight names,
 * whether it observes daylight saving time, and its base UTC offset.
 */
package com.sap.litmos.data.model

import com.google.gson.annotations.SerializedName

/**
 * Each property reads the PascalCase JSON key named in its SerializedName.
 */
data class ArchiveDateTimeZoneInfo(
    @SerializedName("Id") val id: String,
    @SerializedName("DisplayName") val displayName: String,
    @SerializedName("StandardName") val standardName: String,
    @SerializedName("DaylightName") val daylightName: String,
    @SerializedName("BaseUtcOffset") val baseUtcOffset: BaseUtcOffset,
    @SerializedName("SupportsDaylightSavingTime") val supportsDaylightSavingTime: Boolean
)
