/*
 * Holds a sender's user record as Gson reads it from JSON, with each property bound to a
 * capitalised key through SerializedName.
 */
package com.sap.litmos.data.model

import com.google.gson.annotations.SerializedName

/**
 * Constructor order does not affect parsing because Gson matches by key, while fields such as
 * accessLevelId and active expect JSON numbers and booleans; fullName is kept as received, not
 * built from firstName and lastName.
 */
data class Sender(
    @SerializedName("Id")
    val id: Int,
    @SerializedName("UserName")
    val userName: String,
    @SerializedName("FirstName")
    val firstName: String,
    @SerializedName("LastName")
    val lastName: String,
    @SerializedName("FullName")
    val fullName: String,
    @SerializedName("Email")
    val email: String,
    @SerializedName("AccessLevelId")
    val accessLevelId: Int,
    @SerializedName("AccessLevel")
    val accessLevel: String,
    @SerializedName("DisableMessages")
    val disableMessages: Boolean,
    @SerializedName("Active")
    val active: Boolean,
    @SerializedName("Skype")
    val skype: String,
    @SerializedName("PhoneWork")
    val phoneWork: String,
    @SerializedName("PhoneMobile")
    val phoneMobile: String,
    @SerializedName("LastLogin")
    val lastLogin: String,
    @SerializedName("IsCustomUsername")
    val isCustomUsername: Boolean,
    @SerializedName("Password")
    val password: String,
    @SerializedName("SkipFirstLogin")
    val skipFirstLogin: Boolean,
    @SerializedName("TimeZone")
    val timeZone: String,
    @SerializedName("NewPassword")
    val newPassword: String,
    @SerializedName("CreateUserTypeId")
    val createUserTypeId: Int
)
