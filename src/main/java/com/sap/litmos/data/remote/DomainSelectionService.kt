/*
 * Retrofit contract for resolving a domain: one call finds its region at a caller-supplied URL,
 * the other fetches the domain's settings.
 */
package com.sap.litmos.data.remote

import com.sap.litmos.data.model.DomainSelectionResponse
import com.sap.litmos.data.model.RegionResponse

import io.reactivex.Observable

import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

interface DomainSelectionService {

    @GET
    fun getDomainRegion(
        @Url regionUrl: String,
        @Query("Domain") domainName: String
    ): Observable<RegionResponse>

    /**
     * The domain travels in a header, and the path resolves against the base URL.
     */
    @POST("GetDomainSettings")
    fun getDomainSettings(
        @Header("Domain") domainUrl: String
    ): Observable<DomainSelectionResponse>
}
