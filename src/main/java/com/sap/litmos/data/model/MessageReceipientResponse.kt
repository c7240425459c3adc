/*
 * Holds one message recipient parsed by Gson, each property filled from the capitalized JSON key
 * named in its annotation.
 */
package com.sap.litmos.data.model

import com.google.gson.annotations.SerializedName

data class MessageReceipientResponse(@SerializedName("Id") val id: Int,
                                     @SerializedName("UserName") val userName: String,
                                     @SerializedName("Type") val type: String,
                                     @SerializedName("Name") val name: String)
