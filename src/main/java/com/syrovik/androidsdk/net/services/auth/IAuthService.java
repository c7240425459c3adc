package com.syrovik.androidsdk.net.services.auth;

import okhttp3.Call;
import okhttp3.Callback;

public interface IAuthService {

    /**
     * Opens a playback session, answered with a SessionModel.
     */
    Call createSession(Callback callback);
}
