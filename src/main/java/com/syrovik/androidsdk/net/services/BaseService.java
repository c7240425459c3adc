/*
 * Builds and enqueues the HTTP calls of the API services. A subclass names a path relative to the
 * application's root, and url joins it to the base URL and the app token. httpGet, httpPost or
 * httpPostJson then wrap it in an OkHttp request and enqueue it on the shared client. Each Call is
 * returned so the caller can cancel it, and the outcome reaches the given Callback. form turns an
 * argument map into a form body.
 */
package com.syrovik.androidsdk.net.services;

import android.content.Context;

import com.google.gson.Gson;
import com.syrovik.androidsdk.net.ZHttpClient;

import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Common part of the API services: every path lives under v1/applications/{appToken}/ of the
 * base URL, and every call is enqueued, answering on OkHttp's threads.
 */
public abstract class BaseService {

    protected static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    protected final Context context;
    protected final String appToken;
    protected final OkHttpClient client;
    protected final Gson gson;

    protected BaseService(Context context, String appToken, OkHttpClient client, Gson gson) {
        // Only the application context is kept, so a long-lived service does not hold on to an
        // Activity.
        this.context = context.getApplicationContext();
        this.appToken = appToken;
        this.client = client;
        this.gson = gson;
    }

    protected String url(String path) {
        // The base URL is read on every call and nothing is inserted before "v1", so it needs its
        // trailing slash; path "videos/abc" with token "t" gives base +
        // "v1/applications/t/videos/abc".
        return ZHttpClient.getBaseUrl() + "v1/applications/" + appToken + "/" + path;
    }

    protected Call httpGet(String path, Callback callback) {
        return enqueue(new Request.Builder().url(url(path)).get().build(), callback);
    }

    protected Call httpPost(String path, RequestBody body, Callback callback) {
        return enqueue(new Request.Builder().url(url(path)).post(body).build(), callback);
    }

    protected Call httpPostJson(String path, Object model, Callback callback) {
        // The model is serialized with the shared Gson and sent as UTF-8 JSON.
        return httpPost(path, RequestBody.create(JSON, gson.toJson(model)), callback);
    }

    protected static FormBody.Builder form(Map<String, String> fields) {
        FormBody.Builder form = new FormBody.Builder();
        // A null map gives an empty form, and entries whose value is null are left out rather than
        // sent.
        if (fields != null) {
            for (Map.Entry<String, String> field : fields.entrySet()) {
                if (field.getValue() != null) form.add(field.getKey(), field.getValue());
            }
        }
        return form;
    }

    private Call enqueue(Request request, Callback callback) {
        // The call is already running when it is returned, so cancelling that Call is the only way
        // to stop it.
        Call call = client.newCall(request);
        call.enqueue(callback);
        return call;
    }
}
