/*
 * Carries one session day as Gson reads it from JSON, with dates, times and meeting links kept as
 * raw strings rather than parsed values.
 */
package com.sap.litmos.data.model

import com.google.gson.annotations.SerializedName

data class DayResponse(
    @SerializedName("Id") val id: Int,
    @SerializedName("SessionId") val sessionId: Int ,
    @SerializedName("ModuleId") val moduleId: Int,
    @SerializedName("InstructorName") val instructorName: String,
    @SerializedName("Location") val location: String,
    @SerializedName("Details") val details: String,
    @SerializedName("StartDate") val startDate: String,
    @SerializedName("EndDate") val endDate: String,
    @SerializedName("MeetingURL") val meetingURL: String,
    @SerializedName("MeetingKey") val meetingKey: String,
    @SerializedName("joinUrl") val joinUrl: String,
    @SerializedName("StartTime") val startTime: String,
    @SerializedName("EndTime") val endTime: String,
)
