/*
 * Holds one message parsed by Gson as an element of MessageThreadResponse.messages, with its
 * sender read into a Sender object.
 */
package com.sap.litmos.data.model

import com.google.gson.annotations.SerializedName

/**
 * Each property is filled from the capitalized JSON key named in its annotation.
 */
data class Messages( @SerializedName("Id") val id: Int,
                     @SerializedName("ThreadId") val threadId: Int,
                     @SerializedName("Subject") val subject: String,
                     @SerializedName("Body") val body: String,
                     @SerializedName("SentDate") val sentDate: String,
                     @SerializedName("IsRead") val isRead: Boolean,
                     @SerializedName("Tags") val tags: String,
                     @SerializedName("Urgent") val urgent: Boolean,
                     @SerializedName("Sender") val sender: Sender)
