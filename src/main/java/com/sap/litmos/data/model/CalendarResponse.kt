/*
 * Gson maps one calendar JSON object onto this immutable data class by matching each PascalCase
 * key through @SerializedName, and turns the nested Days array into DayResponse objects.
 */
package com.sap.litmos.data.model

import com.google.gson.annotations.SerializedName

/**
 * The start date, end date and time zone are kept as raw, unparsed strings.
 */
data class CalendarResponse (
    @SerializedName("Id")
    val id : Int,
    @SerializedName("Name")
    val name : String,
    @SerializedName("ModuleName")
    val moduleName : String,
    @SerializedName("InstructorName")
    val InstructorName : String,
    @SerializedName("Location")
    val location : String,
    @SerializedName("Details")
    val details : String,
    @SerializedName("TimeZone")
    val timeZone : String,
    @SerializedName("ModuleId")
    val moduleId : Int,
    @SerializedName("StartDate")
    val startDate : String,
    @SerializedName("EndDate")
    val endDate : String,
    @SerializedName("Days")
    val days : List<DayResponse>
)
