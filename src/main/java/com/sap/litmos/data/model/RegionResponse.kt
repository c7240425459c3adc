/*
 * Gson fills this region name and base URL from JSON.
 */
package com.sap.litmos.data.model

import com.google.gson.annotations.SerializedName

data class RegionResponse(
    @SerializedName("Region")
    val region: String,
    @SerializedName("BaseURL")
    val baseURL: String
)
