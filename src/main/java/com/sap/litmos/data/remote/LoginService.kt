/*
 * Retrofit contract for sign-in and two-factor checks. Every argument is sent as an HTTP header,
 * and none of these calls has a request body. Apart from login, each call pairs organisationId
 * with an Authorization token. Each Observable from the RxJava adapter emits one parsed response,
 * or an error when the HTTP status is not successful.
 */
package com.sap.litmos.data.remote

import com.sap.litmos.data.model.DomainSelectionResponse
import com.sap.litmos.data.model.LoginResponse
import com.sap.litmos.data.model.TwoStepAuthenticationResponse
import com.sap.litmos.data.model.VerifyAuthenticationResponse
import com.sap.litmos.data.model.VerifyTokenResponse

import io.reactivex.Observable

import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

interface LoginService {

    /**
     * Checks the token passed in Authorization, scoped to the organisation given in
     * organisationId.
     */
    @GET("VerifyAccesstoken")
    fun verifyAccessToken(
        @Header("organisationId") organisationId: String,
        @Header("Authorization") accessToken: String
    ): Observable<VerifyTokenResponse>

    /**
     * Fetches the two-factor settings for the authorised user; the PascalCase method names here
     * and below are part of the callers' API.
     */
    @GET("GetTwoFactorAuthentication")
    fun GetTwoFactorAuthentication(
        @Header("organisationId") organisationId: String,
        @Header("Authorization") accessToken: String
    ): Observable<TwoStepAuthenticationResponse>

    /**
     * Asks the server to send a verification code to the user named in the Username header.
     */
    @POST("SendVerificationCode")
    fun SendVerificationCode(
        @Header("organisationId") organisationId: String,
        @Header("Authorization") accessToken: String,
        @Header("Username") userName: String
    ): Observable<VerifyAuthenticationResponse>

    /**
     * Uses the same GetDomainSettings path as DomainSelectionService.getDomainSettings but adds
     * organisationId; the host depends on which Retrofit instance built this service.
     */
    @POST("GetDomainSettings")
    fun updateDomainSettings(
        @Header("organisationId") organisationId: String,
        @Header("Domain") domainUrl: String
    ): Observable<DomainSelectionResponse>

    /**
     * Email and Password are sent as plain headers.
     */
    @POST("login")
    fun login(
        @Header("organisationId") organisationId: String,
        @Header("Email") userName: String,
        @Header("Password") password: String
    ): Observable<LoginResponse>

    /**
     * Shares its endpoint with verifyGoogleAuthentication; this variant differs only in sending no
     * Key header.
     */
    @POST("VerifyTwoFactorAuthentication")
    fun verifyTwoFactorAuthentication(
        @Header("organisationId") organisationId: String,
        @Header("Authorization") accessToken: String,
        @Header("UserName") userName: String,
        @Header("Code") authenticationCode: String,
        @Header("Token") token: String
    ): Observable<VerifyAuthenticationResponse>

    /**
     * Same request as verifyTwoFactorAuthentication, plus authenticationKey in a Key header.
     */
    @POST("VerifyTwoFactorAuthentication")
    fun verifyGoogleAuthentication(
        @Header("organisationId") organisationId: String,
        @Header("Authorization") accessToken: String,
        @Header("UserName") userName: String,
        @Header("Code") authenticationCode: String,
        @Header("Token") token: String,
        @Header("Key") authenticationKey: String
    ): Observable<VerifyAuthenticationResponse>
}
