/*
 * Accessors for the SDK settings kept across launches: the app token, the client and server auth
 * tokens, the extra video arguments, the uploading config and the current session. Each one is
 * written by its put and read back by its get.
 */
package com.syrovik.androidsdk.preferences;

import com.syrovik.androidsdk.net.models.auth.SessionModel;
import com.syrovik.androidsdk.net.uploading.UploadingConfig;

import java.util.HashMap;

/**
 * What the SDK keeps across processes.
 */
public interface IPreferences {

    void putAppToken(String appToken);

    String getAppToken();

    void putClientAuthToken(String clientAuthToken);

    String getClientAuthToken();

    void putServerAuthToken(String serverAuthToken);

    String getServerAuthToken();

    void putExtraArgs(HashMap<String, String> extraArgs);

    HashMap<String, String> getExtraArgs();

    void putUploadingHandlerConfig(UploadingConfig config);

    UploadingConfig getUploadingHandlerConfig();

    void putSession(SessionModel session);

    SessionModel getSession();
}
