/*
 * Gson model for the reply to an authentication check. It holds credentials, the access and
 * refresh tokens, instructor and first-login flags, and the authenticator setup fields: key,
 * barcode image URL and setup code.
 */
package com.sap.litmos.data.model

import com.google.gson.annotations.SerializedName

data class VerifyAuthenticationResponse(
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
    @SerializedName("Message")
    val message: String,
    @SerializedName("OrganisationList")
    val organisationList: String,
    @SerializedName("IsInstructor")
    val isInstructor: Boolean,
    @SerializedName("IsFirstLogin")
    val isFirstLogin: Boolean,
    @SerializedName("Token")
    val token: String,
    @SerializedName("MobilePhone")
    val mobilePhone: String,
    @SerializedName("IsGoogleAuthenticated")
    val isGoogleAuthenticated: Boolean,
    @SerializedName("Key")
    val key: String,
    @SerializedName("BarcodeImageUrl")
    val barcodeImageUrl: String,
    @SerializedName("SetupCode")
    val setupCode: String,
    @SerializedName("Culture")
    val culture: String
)
