/*
 * Holds the four callback-based service clients given at construction and returns each one from
 * its own getter, with no other state.
 */
package com.syrovik.androidsdk.net;

import com.syrovik.androidsdk.net.services.analitics.IAnalyticsService;
import com.syrovik.androidsdk.net.services.auth.IAuthService;
import com.syrovik.androidsdk.net.services.streams.IStreamsService;
import com.syrovik.androidsdk.net.services.videos.IVideosService;

/**
 * The API's services, answering through OkHttp callbacks.
 */
public class Api {

    private final IAuthService auth;
    private final IVideosService videos;
    private final IStreamsService streams;
    private final IAnalyticsService analytics;

    /**
     * The arguments are stored as given, with no null checks, so a null service comes back as null
     * from its getter.
     */
    public Api(IAuthService auth, IVideosService videos, IStreamsService streams, IAnalyticsService analytics) {
        this.auth = auth;
        this.videos = videos;
        this.streams = streams;
        this.analytics = analytics;
    }

    public IAuthService auth() {
        return auth;
    }

    public IVideosService videos() {
        return videos;
    }

    public IStreamsService streams() {
        return streams;
    }

    public IAnalyticsService analytics() {
        return analytics;
    }
}
