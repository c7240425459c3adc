/*
 * Holds the summary of one message thread as Gson maps it from JSON keys such as Subject and
 * MessageCount.
 */
package com.sap.litmos.data.model

import com.google.gson.annotations.SerializedName

/**
 * Messages, Tags and TagList are nullable, so they may be absent. Its two Array fields make the
 * generated equals compare them by reference, not by content.
 */
data class GetMessageResponse(
    @SerializedName("Messages") val messages: Array<String>?,
    @SerializedName("Id") val id: Int,
    @SerializedName("Subject") val subject: String,
    @SerializedName("LatestMessageDate") val latestMessageDate: String,
    @SerializedName("MessageCount") val messageCount: Int,
    @SerializedName("SentBy") val sentBy: String,
    @SerializedName("IsRead") val IsRead: Boolean,
    @SerializedName("Tags") val tags: String?,
    @SerializedName("TagList") val TagList: Array<String>?
)
