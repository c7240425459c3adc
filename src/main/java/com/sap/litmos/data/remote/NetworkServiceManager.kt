package com.sap.litmos.data.remote

import com.sap.litmos.utils.LTConstants

import okhttp3.HttpUrl
import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit on OkHttp 3 with Gson bodies and RxJava 2 Observables. The mobile API lives under
 * "v2/mobile/" of a base API; the SCORM player's pages live on the site's base URL as given.
 */
class NetworkServiceManager : NetworkServiceInterface {

    override var rxClientFactory: Retrofit = build(withSlash(LTConstants.BASE_URL) + API_PATH)
        private set

    override fun changeApiBaseUrl(newApiBaseUrl: String): Retrofit =
        changeApiBaseUrlWithoutApiAppend(withSlash(newApiBaseUrl) + API_PATH)

    override fun changeApiBaseUrlWithoutApiAppend(newApiBaseUrl: String): Retrofit {
        rxClientFactory = build(withSlash(newApiBaseUrl))
        return rxClientFactory
    }

    private fun build(baseUrl: String): Retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()

    private fun withSlash(url: String) = if (url.endsWith("/")) url else "$url/"

    companion object {
        private const val API_PATH = "v2/mobile/"

        /**
         * The system property lms.server (e.g. http://localhost:8080) sends every request for the
         * platform's hosts (*.lms.example) to a server of one's own, such as the stand-in in stubs/.
         */
        private val client: OkHttpClient = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val request = chain.request()
                val server = System.getProperty("lms.server")?.let { HttpUrl.get(it) }
                if (server == null || !request.url().host().endsWith(".lms.example")) chain.proceed(request)
                else chain.proceed(request.newBuilder().url(request.url().newBuilder()
                    .scheme(server.scheme()).host(server.host()).port(server.port()).build()).build())
            }
            .build()
    }
}
