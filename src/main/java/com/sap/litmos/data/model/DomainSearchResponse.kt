/*
 * Holds a reply read by Gson with a user name, password, status flags, an organisation list and a
 * message.
 */
package com.sap.litmos.data.model

import com.google.gson.annotations.SerializedName

data class DomainSearchResponse(
    @SerializedName("UserName")
    val username: String,
    @SerializedName("Password")
    val password: String,
    @SerializedName("LoginStatus")
    val loginstatus: Boolean,
    @SerializedName("MultiOrg")
    val multiorg: Boolean,
    @SerializedName("OrganisationList")
    val orgList: List<String>,
    @SerializedName("Message")
    val message: String,
    @SerializedName("organisationId")
    val orgId: String
)
