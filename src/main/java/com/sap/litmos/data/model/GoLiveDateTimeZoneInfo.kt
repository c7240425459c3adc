/*
 * Describes one time zone as Gson reads it from JSON, with its display names and daylight-saving
 * support.
 */
package com.sap.litmos.data.model

import com.google.gson.annotations.SerializedName

/**
 * baseUtcOffset is a nested BaseUtcOffset object that Gson fills from the BaseUtcOffset JSON
 * value.
 */
data class GoLiveDateTimeZoneInfo(
    @SerializedName("Id") val id: String,
    @SerializedName("DisplayName") val displayName: String,
    @SerializedName("StandardName") val standardName: String,
    @SerializedName("DaylightName") val daylightName: String,
    @SerializedName("BaseUtcOffset") val baseUtcOffset: BaseUtcOffset,
    @SerializedName("SupportsDaylightSavingTime") val supportsDaylightSavingTime: Boolean,
)
