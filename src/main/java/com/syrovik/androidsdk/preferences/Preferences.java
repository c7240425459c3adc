/*
 * Keeps the SDK's settings in one private SharedPreferences file. Strings are stored as they are,
 * while the extra-argument map and the uploading config are stored as JSON written by Gson. The
 * session is split over three entries. Every put uses apply, so the value can be read at once in
 * this process while the disk write happens later. Each get gives null when nothing was stored.
 */
package com.syrovik.androidsdk.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syrovik.androidsdk.net.models.auth.SessionModel;
import com.syrovik.androidsdk.net.uploading.UploadingConfig;

import java.util.HashMap;

/**
 * SharedPreferences of the SDK. Maps and the uploading config are kept as JSON.
 */
public class Preferences implements IPreferences {

    /**
     * Values are looked up in the file with this name, so renaming it starts from empty settings.
     */
    private static final String NAME = "syrovik_preferences";
    private static final String APP_TOKEN = "app_token";
    private static final String CLIENT_AUTH_TOKEN = "client_auth_token";
    private static final String SERVER_AUTH_TOKEN = "server_auth_token";
    private static final String EXTRA_ARGS = "extra_args";
    private static final String UPLOADING_CONFIG = "uploading_config";
    /**
     * The session is spread over three keys, and the token key alone decides whether a session is
     * stored.
     */
    private static final String SESSION_TOKEN = "session_token";
    private static final String SESSION_TESTING = "session_testing";
    private static final String SESSION_CREATED_AT = "session_created_at";

    private final SharedPreferences prefs;
    private final Gson gson = new Gson();

    public Preferences(Context context) {
        // MODE_PRIVATE limits access to the file to this app.
        prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    @Override
    public void putAppToken(String appToken) {
        prefs.edit().putString(APP_TOKEN, appToken).apply();
    }

    @Override
    public String getAppToken() {
        return prefs.getString(APP_TOKEN, null);
    }

    @Override
    public void putClientAuthToken(String clientAuthToken) {
        prefs.edit().putString(CLIENT_AUTH_TOKEN, clientAuthToken).apply();
    }

    @Override
    public String getClientAuthToken() {
        return prefs.getString(CLIENT_AUTH_TOKEN, null);
    }

    @Override
    public void putServerAuthToken(String serverAuthToken) {
        prefs.edit().putString(SERVER_AUTH_TOKEN, serverAuthToken).apply();
    }

    @Override
    public String getServerAuthToken() {
        return prefs.getString(SERVER_AUTH_TOKEN, null);
    }

    @Override
    public void putExtraArgs(HashMap<String, String> extraArgs) {
        // Storing null removes the key in SharedPreferences, so getExtraArgs then returns null.
        prefs.edit().putString(EXTRA_ARGS, extraArgs == null ? null : gson.toJson(extraArgs)).apply();
    }

    @Override
    public HashMap<String, String> getExtraArgs() {
        String json = prefs.getString(EXTRA_ARGS, null);
        // The TypeToken carries HashMap<String, String> past erasure, so Gson builds exactly that
        // map type; {"a":"1"} comes back as a map from "a" to "1".
        return json == null ? null : gson.fromJson(json, new TypeToken<HashMap<String, String>>() {}.getType());
    }

    @Override
    public void putUploadingHandlerConfig(UploadingConfig config) {
        // Gson writes the config's two fields by their names, so renaming a field in
        // UploadingConfig makes stored configs read back with 0 in that field.
        prefs.edit().putString(UPLOADING_CONFIG, config == null ? null : gson.toJson(config)).apply();
    }

    @Override
    public UploadingConfig getUploadingHandlerConfig() {
        String json = prefs.getString(UPLOADING_CONFIG, null);
        // Gson fills the final fields itself without running the constructor, so
        // {"statusCheckInterval":2000,"tryLaterDelay":900000} gives back exactly those timings.
        return json == null ? null : gson.fromJson(json, UploadingConfig.class);
    }

    @Override
    public void putSession(SessionModel session) {
        // session must not be null; all three keys go into one edit, so they are replaced
        // together.
        prefs.edit()
                .putString(SESSION_TOKEN, session.getToken())
                .putBoolean(SESSION_TESTING, session.isTestingApplication())
                .putLong(SESSION_CREATED_AT, session.getCreatedAtMillis())
                .apply();
    }

    /**
     * Restored with its first creation time, so it expires when it would have.
     */
    @Override
    public SessionModel getSession() {
        String token = prefs.getString(SESSION_TOKEN, null);
        // The flag and creation time are not checked; without a token there is no session.
        if (token == null) return null;
        // A missing flag reads as false and a missing creation time as 0.
        return new SessionModel(prefs.getBoolean(SESSION_TESTING, false), token, prefs.getLong(SESSION_CREATED_AT, 0));
    }
}
