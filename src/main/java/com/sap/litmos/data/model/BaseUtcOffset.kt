package com.sap.litmos.data.model

import com.google.gson.annotations.SerializedName

/**
 * Component fields split the span, Total fields give it whole in one unit: 1h30m yields Hours 1,
 * Minutes 30, TotalMinutes 90. Ticks count 100 ns units, so they need a Long; Total fields carry
 * fractions (5h30m is TotalHours 5.5).
 */
data class BaseUtcOffset(
    @SerializedName("Ticks") val ticks: Long,
    @SerializedName("Days") val days: Int,
    @SerializedName("Hours") val hours: Int,
    @SerializedName("Milliseconds") val milliseconds: Int,
    @SerializedName("Minutes") val minutes: Int,
    @SerializedName("Seconds") val seconds: Int,
    @SerializedName("TotalDays") val totalDays: Double,
    @SerializedName("TotalHours") val totalHours: Double,
    @SerializedName("TotalMilliseconds") val totalMilliseconds: Double,
    @SerializedName("TotalMinutes") val totalMinutes: Double,
    @SerializedName("TotalSeconds") val totalSeconds: Double
)
