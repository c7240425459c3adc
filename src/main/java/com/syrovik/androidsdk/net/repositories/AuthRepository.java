/*
 * Supplies a session: it reuses the one saved in preferences while it has not expired, and
 * otherwise asks the auth service for a new one and saves it.
 */
package com.syrovik.androidsdk.net.repositories;

import com.syrovik.androidsdk.net.models.auth.SessionModel;
import com.syrovik.androidsdk.net.services.auth.AuthServiceRx;
import com.syrovik.androidsdk.preferences.IPreferences;

import io.reactivex.Single;

public class AuthRepository implements IAuthRepository {

    private final IPreferences preferences;
    private final AuthServiceRx authService;

    public AuthRepository(IPreferences preferences, AuthServiceRx authService) {
        this.preferences = preferences;
        this.authService = authService;
    }

    @Override
    public Single<SessionModel> getSession() {
        // Deferred, so the saved session is read when subscribed, not when this is called.
        return Single.defer(() -> {
            SessionModel saved = preferences.getSession();
            // A null or expired session falls through to a network request.
            if (saved != null && !saved.isExpired()) {
                return Single.just(saved);
            }
            // The new session is saved only on success; an error reaches the subscriber and
            // nothing is stored.
            return authService.createSession().doOnSuccess(preferences::putSession);
        });
    }
}
