/*
 * Holds a subject and body pair that Gson parses from JSON.
 */
package com.sap.litmos.data.model

import com.google.gson.annotations.SerializedName

data class SubjectBodyResponse(
    @SerializedName("subject") val subject: String,
    @SerializedName("body") val body: String
)
