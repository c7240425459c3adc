package com.sap.litmos.data.model

import com.google.gson.annotations.SerializedName

/**
 * Represents the user credentials and account details returned by a login
 */
data class LoginResponse(@SerializedName("Email") val email: String,
                         @SerializedName("Password") val password: String,
                         @SerializedName("AccessToken") val accessToken: String,
                         @SerializedName("RefreshToken") val refreshToken: String,
                         @SerializedName("Device") val device: String,
                         @SerializedName("Message") val message: String,
                         @SerializedName("OrganisationList") val organisationList: List<String>,
                         @SerializedName("IsInstructor") val isInstructor: Boolean,
                         @SerializedName("IsFirstLogin") val isFirstLogin: Boolean,
                         @SerializedName("Culture") val culture: String
)
