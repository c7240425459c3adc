/*
 * A single Gson-mapped data class gathering credential, token, device, message, logout URL and
 * instructor-flag fields under PascalCase JSON keys.
 */
package com.sap.litmos.data.model

import com.google.gson.annotations.SerializedName

/**
 * organisationList is typed String, so Gson expects a JSON string there rather than an array.
 */
data class CommonResponse(
    @SerializedName("Email")
    val email: String,
    @SerializedName("Password")
    val password: String,
    @SerializedName("AccessToken")
    val accessToken: String,
    @SerializedName("RefreshToken")
    val refreshToken: String,
    @SerializedName("Device")
    val device: String,
    @SerializedName("OrganisationList")
    val organisationList: String,
    @SerializedName("Message")
    val message: String,
    @SerializedName("LogoutUrl")
    val logoutUrl: String,
    @SerializedName("IsInstructor")
    val isInstructor:Boolean
)
