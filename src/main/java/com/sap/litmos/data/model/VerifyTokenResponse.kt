/*
 * Gson model for a token check that reads the ValidSession flag.
 */
package com.sap.litmos.data.model

import com.google.gson.annotations.SerializedName

data class VerifyTokenResponse(
    @SerializedName("ValidSession")
    val isValidSession: Boolean
)
