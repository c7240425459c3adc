/*
 * Gson model for a time zone reply, where each @SerializedName maps a PascalCase JSON key onto a
 * camelCase Kotlin property.
 */
package com.sap.litmos.data.model

import com.google.gson.annotations.SerializedName

/**
 * The base offset comes as a nested JSON object and is parsed into BaseUtcTimeOffset.
 */
data class UserTimeZoneResponse(
    @SerializedName("Id")
    val id: String,
    @SerializedName("DisplayName")
    val displayName: String,
    @SerializedName("StandardName")
    val standardName: String,
    @SerializedName("DaylightName")
    val daylightName: String,
    @SerializedName("SupportsDaylightSavingTime")
    val supportsDaylightSavingTime: Boolean,
    @SerializedName("BaseUtcOffset")
    val baseUtcOffset: BaseUtcTimeOffset
)
