/*
 * Describes one asset record as it comes back in a JSON response, for Gson to read by reflection.
 * Each property is bound to its JSON key by @SerializedName, so a Kotlin name can be renamed
 * freely, but the string key must match the payload exactly. For example, the key "CreatedDated"
 * fills createdDate. Dates, time parts, time zones, bit rate and media width and height are kept
 * as raw strings and are not parsed here. The two time-zone info fields are nested objects that
 * Gson maps the same way. The class has no methods, so callers only read its properties.
 */
package com.sap.litmos.data.model

import com.google.gson.annotations.SerializedName

/**
 * As a data class, equals, hashCode, toString and copy cover every constructor property. equals
 * compares categories by their elements. The componentN functions follow declaration order, so
 * adding or moving a property shifts the position each one has in destructuring. Every property is
 * a val and cannot be reassigned after Gson builds the instance, so a changed record has to come
 * from copy. Numeric fields such as FileSize are Int, so a JSON number above 2147483647 cannot be
 * stored and makes Gson fail the whole parse rather than only that field.
 */
data class AssetFileResponse(

	@SerializedName("Id")
	val id: Int,

	@SerializedName("OrganisationId")
	val organisationId: Int,

	@SerializedName("Title")
	val title: String,

	@SerializedName("Description")
	val description: String,

	@SerializedName("ReferenceCode")
	val referenceCode: String,

	@SerializedName("GoLiveDate")
	val goLiveDate: String,

	@SerializedName("DisplayGoLiveDate")
	val displayGoLiveDate: String,

	@SerializedName("GoLiveDateTimeZone")
	val goLiveDateTimeZone: String,

	@SerializedName("GoLiveTimePart")
	val goLiveTimePart: String,

	@SerializedName("GoLiveDateTimeZoneInfo")
	val goLiveDateTimeZoneInfo: GoLiveDateTimeZoneInfo,

	@SerializedName("ArchiveDate")
	val archiveDate: String,

	@SerializedName("DisplayArchiveDate")
	val displayArchiveDate: String,

	@SerializedName("ArchiveDateTimeZone")
	val archiveDateTimeZone: String,

	@SerializedName("ArchiveTimePart")
	val archiveTimePart: String,

	@SerializedName("ArchiveDateTimeZoneInfo")
	val archiveDateTimeZoneInfo: ArchiveDateTimeZoneInfo,

	@SerializedName("PromotionPeriodStartDate")
	val promotionPeriodStartDate: String,

	@SerializedName("PromotionPeriodEndDate")
	val promotionPeriodEndDate: String,

	@SerializedName("Active")
	val active: Boolean,

	@SerializedName("IsAdminCreated")
	val isAdminCreated: Boolean,

	@SerializedName("AverageRating")
	val averageRating: Int,

	@SerializedName("TotalNumberOfRatings")
	val totalNumberOfRatings: Int,

	@SerializedName("TotalNumberOfReviews")
	val totalNumberOfReviews: Int,

	@SerializedName("AssetImageUrl")
	val assetImageUrl: String,

	@SerializedName("SearchTag")
	val searchTag: String,

	@SerializedName("LibraryType")
	val libraryType: String,

	@SerializedName("DirectLink")
	val directLink: String,

	@SerializedName("HasAssetImageURL")
	val hasAssetImageURL: Boolean,

	@SerializedName("EnableFollows")
	val enableFollows: Boolean,

	@SerializedName("EnableRatings")
	val enableRatings: Boolean,

	@SerializedName("IncludeInLibrary")
	val includeInLibrary: Boolean,

	@SerializedName("IsAssigned")
	val isAssigned: Boolean,

	@SerializedName("AssetImageUploadStatus")
	val assetImageUploadStatus: Int,

	@SerializedName("ContentType")
	val contentType: Int,

	@SerializedName("Content")
	val content: String,

	@SerializedName("UpdatedDate")
	val updatedDate: String,

	@SerializedName("CreatedDated")
	val createdDate: String,

	@SerializedName("CreatedByUserId")
	val createdByUserId: Int,

	@SerializedName("ApprovedByUserId")
	val approvedByUserId: Int,

	@SerializedName("UpdatedBy")
	val updatedBy: Int,

	@SerializedName("CreatedByUserName")
	val createdByUserName: String,

	@SerializedName("ApprovedByUserName")
	val approvedByUserName: String,

	@SerializedName("TimeLimitDate")
	val timeLimitDate: String,

	@SerializedName("Categories")
	val categories: List<String>,

	@SerializedName("ContentFileURL")
	val contentFileURL: String,

	@SerializedName("ContentFilePreviewURL")
	val contentFilePreviewURL: String,

	@SerializedName("ContentFileUploadStatusId")
	val contentFileUploadStatusId: Int,

	@SerializedName("AttemptNumber")
	val attemptNumber: Int,

	@SerializedName("RequestType")
	val requestType: Int,

	@SerializedName("CreatedByName")
	val createdByName: String,

	@SerializedName("ActionByName")
	val actionByName: String,

	@SerializedName("ActionDate")
	val actionDate: String,

	@SerializedName("RejectionReason")
	val rejectionReason: String,

	@SerializedName("IsRequestApproval")
	val isRequestApproval: Boolean,

	@SerializedName("MediaBitRate")
	val mediaBitRate: String,

	@SerializedName("VideoMedia")
	val videoMedia: String,

	@SerializedName("ActionById")
	val actionById: Int,

	@SerializedName("MediaReference")
	val mediaReference: String,

	@SerializedName("ImageFormat")
	val imageFormat: String,

	@SerializedName("ContentFileId")
	val contentFileId: Int,

	@SerializedName("MediaWidth")
	val mediaWidth: String,

	@SerializedName("MediaHeight")
	val mediaHeight: String,

	@SerializedName("WorkerMessage")
	val workerMessage: String,

	@SerializedName("FileSize")
	val fileSize: Int,

	@SerializedName("FileType")
	val fileType: String,

	@SerializedName("IsTeamAssigned")
	val isTeamAssigned: Boolean,

	@SerializedName("IsCollectionAssigned")
	val isCollectionAssigned: Boolean,

	@SerializedName("MimeType")
	val mimeType: String,

	@SerializedName("OriginalFileName")
	val originalFileName: String,
)
