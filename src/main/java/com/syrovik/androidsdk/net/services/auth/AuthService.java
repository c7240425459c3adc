/*
 * Opens a session by POSTing an empty form to the application's "session" path, and the response
 * goes to the caller's callback.
 */
package com.syrovik.androidsdk.net.services.auth;

import android.content.Context;

import com.google.gson.Gson;
import com.syrovik.androidsdk.net.services.BaseService;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;

public class AuthService extends BaseService implements IAuthService {

    public AuthService(Context context, String appToken, OkHttpClient client, Gson gson) {
        super(context, appToken, client, gson);
    }

    @Override
    public Call createSession(Callback callback) {
        // OkHttp requires a body for POST, so an empty form body is sent.
        return httpPost("session", new FormBody.Builder().build(), callback);
    }
}
