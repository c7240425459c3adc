/*
 * Turns session creation into a Single that the shared Gson fills as a SessionModel; disposing the
 * Single cancels the request.
 */
package com.syrovik.androidsdk.net.services.auth;

import com.google.gson.Gson;
import com.syrovik.androidsdk.net.callbacks.SingleRequestCallback;
import com.syrovik.androidsdk.net.models.auth.SessionModel;

import io.reactivex.Single;

public class AuthServiceRx {

    private final IAuthService service;
    private final Gson gson;

    public AuthServiceRx(IAuthService service, Gson gson) {
        this.service = service;
        this.gson = gson;
    }

    public Single<SessionModel> createSession() {
        // Each subscription enqueues its own request, so two subscribers open two sessions.
        return Single.create(emitter ->
                emitter.setCancellable(service.createSession(new SingleRequestCallback<>(emitter, gson, SessionModel.class))::cancel));
    }
}
