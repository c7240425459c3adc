/*
 * Gson model with the same JSON keys as BaseUtcOffset, but with narrower number types: TotalDays
 * and TotalHours are Float, while TotalMinutes is an Int and the other Total fields are Long.
 */
package com.sap.litmos.data.model

import com.google.gson.annotations.SerializedName

/**
 * Whole-minute offsets fit the integer Total fields: 5h30m gives TotalMinutes 330 and TotalSeconds
 * 19800, while TotalHours 5.5 needs the Float.
 */
data class BaseUtcTimeOffset(
    @SerializedName("Ticks")
    val ticks: Long,
    @SerializedName("Days")
    val Days: Int,
    @SerializedName("Hours")
    val hours: Int,
    @SerializedName("Milliseconds")
    val milliseconds: Long,
    @SerializedName("Minutes")
    val minutes: Int,
    @SerializedName("Seconds")
    val seconds: Long,
    @SerializedName("TotalDays")
    val totalDays: Float,
    @SerializedName("TotalHours")
    val totalHours: Float,
    @SerializedName("TotalMilliseconds")
    val totalMilliseconds: Long,
    @SerializedName("TotalMinutes")
    val totalMinutes: Int,
    @SerializedName("TotalSeconds")
    val totalSeconds: Long
)
