/*
 * Holds one organization's domain record as Gson reads it from JSON, each @SerializedName
 * annotation mapping a capitalized JSON key onto a camelCase Kotlin property; the class itself
 * does no parsing or checking.
 */
package com.sap.litmos.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every property is read-only except baseApi, a var that callers can overwrite after parsing. The
 * generated equals, hashCode and copy cover all fifteen properties.
 */
data class DomainSelectionResponse(
    @SerializedName("OrgId") val orgId: String,
    @SerializedName("OrgName") val orgName: String,
    @SerializedName("Domain") val domain: String,
    @SerializedName("CustomDomain") val customDomain: Boolean,
    @SerializedName("LogoURL") val logoUrl: String,
    @SerializedName("NavLogoURL") val navLogoUrl: String,
    @SerializedName("LoginBackground") val loginBackground: String,
    @SerializedName("NavbarColor") val navbarColor: String,
    @SerializedName("Message") val message: String,
    @SerializedName("LastUpdated") val lastUpdated: String,
    @SerializedName("Region") val region: String,
    @SerializedName("BaseAPI") var baseApi: String,
    @SerializedName("BaseURL") val baseUrl: String,
    @SerializedName("EnableOfflineScorm") val enableOfflineScorm: Boolean,
    @SerializedName("DisableUserProfile") val disableUserProfile: Boolean
)
