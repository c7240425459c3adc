/*
 * Retrofit contract for other calls: a module's session calendar, video assessment marking, and
 * logout. Each call sends organisationId and Authorization.
 */
package com.sap.litmos.data.remote

import com.sap.litmos.data.model.CommonResponse

import io.reactivex.Observable

import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

interface WebService {

    /**
     * Returns the raw calendar response, which the caller parses.
     */
    @GET("GetSessionCalendar")
    fun getCalendar(
        @Header("organisationId") organisationId: String,
        @Header("Authorization") accessToken: String,
        @Header("moduleId") moduleId: String
    ): Observable<Response<ResponseBody>>

    /**
     * The module, course and video are identified only by headers.
     */
    @POST("VideoAssessmentMarking")
    fun postVideoAssessment(
        @Header("organisationId") organisationId: String,
        @Header("Authorization") accessToken: String,
        @Header("moduleId") moduleId: String,
        @Header("courseId") courseId: String,
        @Header("videoId") videoId: String
    ): Observable<CommonResponse>

    /**
     * The string map is serialised as a JSON object body by the configured converter.
     */
    @POST("LogOut")
    fun logout(
        @Header("organisationId") organisationId: String,
        @Header("Authorization") accessToken: String,
        @Body token: HashMap<String, String>
    ): Observable<CommonResponse>
}
