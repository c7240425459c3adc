/*
 * Holds one message folder parsed by Gson, each property bound to its capitalized JSON key.
 */
package com.sap.litmos.data.model

import com.google.gson.annotations.SerializedName

data class MessageFoldersResponse(@SerializedName("Id") val id: Int,
                                  @SerializedName("TagName") val tagName: String,
                                  @SerializedName("ThreadCount") val threadCount: Int)
