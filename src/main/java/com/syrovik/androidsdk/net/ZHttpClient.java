package com.syrovik.androidsdk.net;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * The SDK's HTTP client and the base URL of its API. The base URL is a setting: the system
 * property "syrovik.api.url", else the local default; setBaseUrl changes it for later requests.
 */
public final class ZHttpClient {

    private static final String DEFAULT_BASE_URL = "http://localhost:8080/";

    private static volatile String baseUrl = System.getProperty("syrovik.api.url", DEFAULT_BASE_URL);
    private static OkHttpClient defaultClient;

    private ZHttpClient() {
    }

    /**
     * One client for the whole process, so every service shares its connections and threads.
     */
    public static synchronized OkHttpClient getDefaultClient(Context context) {
        if (defaultClient == null) {
            defaultClient = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    // Large recordings take long to send.
                    .writeTimeout(5, TimeUnit.MINUTES)
                    .build();
        }
        return defaultClient;
    }

    /**
     * Always ends with "/".
     */
    public static String getBaseUrl() {
        return baseUrl;
    }

    public static void setBaseUrl(String url) {
        baseUrl = url.endsWith("/") ? url : url + "/";
    }
}
