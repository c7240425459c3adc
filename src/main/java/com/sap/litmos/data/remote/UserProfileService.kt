/*
 * Retrofit contract for the signed-in user's profile. It reads the profile and the list of time
 * zones, saves profile edits, and uploads an avatar image. Every call carries organisationId and
 * Authorization. The read calls return raw responses that the caller parses.
 */
package com.sap.litmos.data.remote

import com.sap.litmos.data.model.CommonResponse

import io.reactivex.Observable

import okhttp3.MultipartBody
import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface UserProfileService {

    @GET("GetUserProfile")
    fun getUserProfile(
        @Header("organisationId") organisationId: String,
        @Header("Authorization") accessToken: String
    ): Observable<Response<ResponseBody>>

    /**
     * The map is serialised by the configured converter as one JSON object, with each key becoming
     * a field.
     */
    @POST("SetUserProfile")
    fun editProfile(
        @Header("organisationId") organisationId: String,
        @Header("Authorization") accessToken: String,
        @Body userprofile: HashMap<String,Any>
    ): Observable<CommonResponse>

    @GET("GetTimeZones")
    fun getTimezones(
        @Header("organisationId") organisationId: String,
        @Header("Authorization") accessToken: String
    ): Observable<Response<ResponseBody>>

    @Multipart
    @POST("UploadAvatar")
    fun editProfileImage(
        @Header("organisationId") organisationId: String,
        @Header("Authorization") accessToken: String,
        @Part picture: MultipartBody.Part
    ): Observable<CommonResponse>
}
