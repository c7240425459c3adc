/*
 * Retrofit contract that reports offline video progress for a module in a course. The reply is
 * parsed into VideoProgressResponse.
 */
package com.sap.litmos.data.remote

import com.sap.litmos.data.model.VideoProgressResponse

import io.reactivex.Observable

import retrofit2.http.Header
import retrofit2.http.POST

interface VideoProgressService {
    /**
     * Position and total duration are sent as header strings, so the caller decides their units
     * and format.
     */
    @POST("OfflineVideoProgress")
    fun getVideoCurrentPlayPosition(
        @Header("organisationId") organisationId: String,
        @Header("Authorization") accessToken: String,
        @Header("moduleId") moduleId: String,
        @Header("courseId") courseId: String,
        @Header("videoCurrentPlayPosition") videoCurrentPlayPosition: String,
        @Header("videoTotalDuration") videoTotalDuration: String
    ): Observable<VideoProgressResponse>
}
