package com.syrovik.androidsdk.net.repositories;

import com.syrovik.androidsdk.net.models.auth.SessionModel;

import io.reactivex.Single;

public interface IAuthRepository {

    /**
     * The saved session while it is fresh, else a new one from the server, which is then saved.
     */
    Single<SessionModel> getSession();
}
