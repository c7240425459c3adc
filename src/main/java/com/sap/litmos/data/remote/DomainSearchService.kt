/*
 * Retrofit contract that posts to SearchDomains with the email sent as an HTTP header rather than
 * a body, emitting one parsed DomainSearchResponse.
 */
package com.sap.litmos.data.remote

import com.sap.litmos.data.model.DomainSearchResponse

import io.reactivex.Observable

import retrofit2.http.Header
import retrofit2.http.POST

interface DomainSearchService {

    @POST("SearchDomains")
    fun searchDomains(
        @Header("Email") email: String
    ): Observable<DomainSearchResponse>
}
