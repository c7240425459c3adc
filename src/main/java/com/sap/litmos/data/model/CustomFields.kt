/*
 * Holds one labelled custom field read from JSON by Gson; its Value and LabelKey may be null.
 */
package com.sap.litmos.data.model

import com.google.gson.annotations.SerializedName

data class CustomFields(
    @SerializedName("Label")
    val label: String,
    @SerializedName("Value")
    val value: String?,
    @SerializedName("IsRequired")
    val isRequired: Boolean,

    // Extra fields
    val isNormalField: Boolean = false,
    @SerializedName("LabelKey")
    val labelKey: Int?
)
