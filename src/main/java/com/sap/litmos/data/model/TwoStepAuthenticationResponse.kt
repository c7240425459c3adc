/*
 * Maps a two-step authentication JSON object with capitalized keys onto four typed fields through
 * Gson's SerializedName annotations.
 */
package com.sap.litmos.data.model

import com.google.gson.annotations.SerializedName

data class TwoStepAuthenticationResponse(
    @SerializedName("Enabled") val isEnabled: Boolean,
    @SerializedName("Method") val method: Int,
    @SerializedName("Challenge") val challenge: Boolean,
    @SerializedName("Frequency") val frequency: Int
)
