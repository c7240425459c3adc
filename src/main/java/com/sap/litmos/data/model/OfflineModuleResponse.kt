/*
 * Carries one offline module record that Gson fills from JSON, matching each key by its
 * SerializedName annotation rather than by property name.
 */
package com.sap.litmos.data.model

import com.google.gson.annotations.SerializedName

/**
 * Renaming a property leaves parsing unchanged because the annotation keeps the JSON key; for
 * example, Id still fills scormId.
 */
data class OfflineModuleResponse(
    @SerializedName("MediaUrl")
    val mediaUrl: String,
    @SerializedName("ModuleTypeText")
    val filetype: String,
    @SerializedName("Name")
    val title: String,

    @SerializedName("Id")
    val scormId:String,

    @SerializedName("ScormModuleUserRegistrationInfo")
    val registerationId:String,

    @SerializedName("ScormModuleInfo")
    val packageId:String,

    @SerializedName("ScormEngineConfiguration")
    val configuration:String,

    @SerializedName("CreatedUserId")
    val userId:String,

    @SerializedName("Description")
    val description:String,

    @SerializedName("CourseName")
    val packageName:String,

    )
