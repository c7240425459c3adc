/*
 * Holds the four Rx service clients given at construction and returns each one unchanged from its
 * getter, alongside the callback-based Api.
 */
package com.syrovik.androidsdk.net;

import com.syrovik.androidsdk.net.services.analitics.AnalyticsServiceRx;
import com.syrovik.androidsdk.net.services.auth.AuthServiceRx;
import com.syrovik.androidsdk.net.services.streams.StreamsServiceRx;
import com.syrovik.androidsdk.net.services.videos.VideosServiceRx;

/**
 * The API's services as Rx streams.
 */
public class ApiRx {

    private final AuthServiceRx auth;
    private final VideosServiceRx videos;
    private final StreamsServiceRx streams;
    private final AnalyticsServiceRx analytics;

    /**
     * Nothing is checked or copied; each getter returns exactly the instance passed here, null
     * included.
     */
    public ApiRx(AuthServiceRx auth, VideosServiceRx videos, StreamsServiceRx streams, AnalyticsServiceRx analytics) {
        this.auth = auth;
        this.videos = videos;
        this.streams = streams;
        this.analytics = analytics;
    }

    public AuthServiceRx auth() {
        return auth;
    }

    public VideosServiceRx videos() {
        return videos;
    }

    public StreamsServiceRx streams() {
        return streams;
    }

    public AnalyticsServiceRx analytics() {
        return analytics;
    }
}
