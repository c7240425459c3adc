/*
 * Gson-deserialized record describing one caption file tied to a module, mapping PascalCase JSON
 * keys onto Kotlin properties.
 */
package com.sap.litmos.data.model

import com.google.gson.annotations.SerializedName

/**
 * The key "Deleted" becomes isDeleted and "OriginalFilename" becomes orgFilename, while
 * uploadStatus keeps the raw integer code.
 */
data class CaptionsResponse(
    @SerializedName("OriginalFilename")
    val orgFilename: String,
    @SerializedName("FileUrl")
    val fileUrl: String,
    @SerializedName("Language")
    val language: String,
    @SerializedName("Label")
    val label: String,
    @SerializedName("ModuleId")
    val moduleId: Int,
    @SerializedName("Deleted")
    val isDeleted: Boolean,
    @SerializedName("Id")
    val id: Int,
    @SerializedName("UploadStatus")
    val uploadStatus: Int,
    @SerializedName("FileType")
    val fileType: String,
    @SerializedName("Cultures")
    val cultures: String
)
