package com.sap.litmos.data.model

import com.google.gson.annotations.SerializedName

/**
 * Component fields split the span, Total fields give it whole in one unit: 1h30m yields Hours 1,
 * Minutes 30, TotalMinutes 90.
 */
data class BaseUtcOffset(
    @SerializedName("Ticks") val ticks: Int,
    @SerializedName("Days") val days: Int,
    @SerializedName("Hours") val hours: Int,
    @SerializedName("Milliseconds") val milliseconds: Int,
    @SerializedName("Minutes") val minutes: Int,
    @SerializedName("Seconds") val seconds: Int,
    @SerializedName("TotalDays") val totalDays: Int,
    @SerializedName("TotalHours") val totalHours: Int,
    @SerializedName("TotalMilliseconds") val totalMilliseconds: Int,
    @SerializedName("TotalMinutes") val totalMinutes: Int,
    @SerializedName("TotalSeconds") val totalSeconds: Int
)
