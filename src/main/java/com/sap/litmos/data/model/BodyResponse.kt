/*
 * Gson-mapped wrapper holding the single string under the JSON "body" key.
 */
package com.sap.litmos.data.model

import com.google.gson.annotations.SerializedName

data class BodyResponse(
    @SerializedName("body")
    val body: String
)
