/*
 * Retrofit contract for offline modules. It looks up download, caption and asset URLs, streams
 * files, and exchanges SCORM player scripts and runtime XML. Every call sends organisationId and
 * Authorization. Most calls return the raw Response<ResponseBody>, so callers read the status and
 * bytes themselves. getCaptionsUrl returns a Retrofit Call, which the caller must execute or
 * enqueue.
 */
package com.sap.litmos.data.remote

import com.sap.litmos.data.model.CaptionsResponse

import io.reactivex.Observable

import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.QueryMap
import retrofit2.http.Streaming
import retrofit2.http.Url

interface OfflineModuleService {

    @GET
    @Streaming
    fun downloadFile(
        @Header("organisationId") organisationId: String,
        @Header("Authorization") accessToken: String,
        @Header("identifier") downloadIdentifier: String,
        @Url fileUrl : String
    ): Observable<Response<ResponseBody>>

    /**
     * Overload that also sends downloadRange in a Content-Range header. The identifier header and
     * the URL are the same as in the full download.
     */
    @GET
    @Streaming
    fun downloadFile(
        @Header("organisationId") organisationId: String,
        @Header("Authorization") accessToken: String,
        @Header("identifier") downloadIdentifier: String,
        @Header("Content-Range") downloadRange: String,
        @Url fileUrl : String
    ): Observable<Response<ResponseBody>>

    /**
     * The reply body is returned unparsed; the download URL must be taken from it by the caller.
     */
    @GET("GetOfflineModule")
    fun getDownloadUrl(
        @Header("organisationId") organisationId: String,
        @Header("Authorization") accessToken: String,
        @Header("moduleId") moduleId: String,
        @Header("courseId") courseId: String
    ): Observable<Response<ResponseBody>>

    /**
     * Returns a Call rather than an Observable. Nothing is sent until execute or enqueue runs, and
     * Gson parses the reply into a list of CaptionsResponse.
     */
    @GET("GetOfflineCaptions")
    fun getCaptionsUrl(
        @Header("organisationId") organisationId: String,
        @Header("Authorization") accessToken: String,
        @Header("moduleId") moduleId: String,
        @Header("courseId") courseId: String
    ): Call<List<CaptionsResponse>>

    /**
     * Looks up one asset by the assetId header.
     */
    @GET("GetAsset")
    fun getAssetDownloadUrl(
        @Header("organisationId") organisationId: String,
        @Header("Authorization") accessToken: String,
        @Header("assetId") assetId: String
    ): Observable<Response<ResponseBody>>

    /**
     * Each entry of options becomes one query parameter, so the caller builds the whole query
     * string.
     */
    @GET("PlayerConfiguration.aspx")
    fun getScormEngineScript(
        @Header("organisationId") organisationId: String,
        @Header("Authorization") accessToken: String,
        @QueryMap options: Map<String, String>
    ): Observable<Response<ResponseBody>>

    @Headers("Content-Type: application/xml")
    @POST("RecordResults.aspx")
    fun sendRuntimeXml(
        @Header("organisationId") organisationId: String,
        @Header("Authorization") accessToken: String,
        @QueryMap options: Map<String, String>,
        @Body requestBody: RequestBody
    ): Observable<Response<ResponseBody>>
}
