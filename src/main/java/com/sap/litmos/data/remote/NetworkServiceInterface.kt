/*
 * Defines how Retrofit clients are obtained: one default client, plus two builders that create a
 * client for a new base URL.
 */
package com.sap.litmos.data.remote

import retrofit2.Retrofit

interface NetworkServiceInterface {
    val rxClientFactory: Retrofit
    fun changeApiBaseUrl(newApiBaseUrl: String): Retrofit
    fun changeApiBaseUrlWithoutApiAppend(newApiBaseUrl: String): Retrofit
}
