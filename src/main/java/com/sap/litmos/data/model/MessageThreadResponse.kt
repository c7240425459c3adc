/*
 * Holds a message thread parsed by Gson, with its Messages array and its tags given both as one
 * string and as a string array.
 */
package com.sap.litmos.data.model

import com.google.gson.annotations.SerializedName

/**
 * Because messages and tagList are arrays, the generated equals and hashCode compare them by
 * reference, not by content.
 */
data class MessageThreadResponse(@SerializedName("Messages") val messages: Array<Messages>,
                                 @SerializedName("Id") val id: Int,
                                 @SerializedName("Subject") val subject: String,
                                 @SerializedName("LatestMessageDate") val latestMessageDate: String,
                                 @SerializedName("MessageCount") val messageCount: Int,
                                 @SerializedName("SentBy") val sentBy: String,
                                 @SerializedName("IsRead") val IsRead: Boolean,
                                 @SerializedName("Tags") val tags: String,
                                 @SerializedName("TagList") val tagList: Array<String>)
