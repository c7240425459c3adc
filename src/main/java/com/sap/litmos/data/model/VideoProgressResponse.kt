/*
 * Holds the JSON reply that VideoProgressService.getVideoCurrentPlayPosition emits. Gson matches
 * each capitalised JSON key in @SerializedName to its property, so a Kotlin property can be
 * renamed without changing parsing.
 */
package com.sap.litmos.data.model

import com.google.gson.annotations.SerializedName

data class VideoProgressResponse(
    @SerializedName("Email")      val email: String,
    @SerializedName("Password")      val password: String,
    @SerializedName("AccessToken")      val accesstoken: String,
    @SerializedName("RefreshToken")      val refreshtoken: String,
    @SerializedName("Device")      val device: String,
    @SerializedName("OrganisationList")      val orgList: String,
    @SerializedName("Message")      val message: String,
    @SerializedName("LogoutUrl")    val logoutUrl: String,
    @SerializedName("IsInstructor")      val isInstructor: Boolean,
)
