/*
 * Holds a user profile read from a JSON object with capitalized keys, and Gson matches each key to
 * a property through its SerializedName annotation. Only id, accessLevelId, customFields and the
 * five Boolean flags are declared non-null, so every other text field may hold null when the JSON
 * sends null. Because it is a data class, equality, hashing and toString use every listed
 * property.
 */
package com.sap.litmos.data.model

import com.google.gson.annotations.SerializedName

/**
 * Gson fills these properties by reflection instead of through this constructor. A key missing
 * from the JSON therefore leaves a Boolean false and an Int 0, and can leave a non-null reference
 * such as id or customFields actually null.
 */
data class UserProfileResponse(
    @SerializedName("Id") val id: String,
    @SerializedName("UserName") val userName: String?,
    @SerializedName("FirstName") val firstName: String?,
    @SerializedName("LastName") val lastName: String?,
    @SerializedName("FullName") val fullName: String?,
    @SerializedName("Email") val email: String?,
    @SerializedName("AccessLevelId") val accessLevelId: Int,
    @SerializedName("AccessLevel") val accessLevel: String?,
    @SerializedName("DisableMessages") val disableMessages: Boolean,
    @SerializedName("Active") val active: Boolean,
    @SerializedName("Skype") val skype: String?,
    @SerializedName("PhoneWork") val phoneWork: String?,
    @SerializedName("PhoneMobile") val phoneMobile: String?,
    @SerializedName("LastLogin") val lastLogin: String?,
    @SerializedName("LoginKey") val loginKey: String?,
    @SerializedName("IsCustomUsername") val isCustomUsername: Boolean,
    @SerializedName("SkipFirstLogin") val skipFirstLogin: Boolean,
    @SerializedName("TimeZone") val timeZone: String?,
    @SerializedName("SalesforceId") val salesforceId: String?,
    @SerializedName("OriginalId") val originalId: String?,
    @SerializedName("Street1") val street1: String?,
    @SerializedName("Street2") val street2: String?,
    @SerializedName("City") val city: String?,
    @SerializedName("State") val state: String?,
    @SerializedName("PostalCode") val postalCode: String?,
    @SerializedName("Country") val country: String?,
    @SerializedName("CompanyName") val companyName: String?,
    @SerializedName("JobTitle") val jobTitle: String?,
    @SerializedName("Title") val title: String?,
    @SerializedName("Twitter") val twitter: String?,
    @SerializedName("Website") val website: String?,
    @SerializedName("Culture") val culture: String?,
    @SerializedName("EnableTextNotification") val enableTextNotification: Boolean,
    @SerializedName("CustomFields") val customFields: List<CustomFields>
)
