/*
 * Wraps the stream calls in Completables. Each subscription enqueues its request, disposing
 * cancels it, and CompletableRequestCallback decides completion or error from the response.
 */
package com.syrovik.androidsdk.net.services.streams;

import com.google.gson.Gson;
import com.syrovik.androidsdk.net.callbacks.CompletableRequestCallback;

import io.reactivex.Completable;

import java.io.File;

public class StreamsServiceRx {

    private final IStreamsService service;
    private final Gson gson;

    public StreamsServiceRx(IStreamsService service, Gson gson) {
        this.service = service;
        this.gson = gson;
    }

    public Completable bind(String videoToken, String streamToken) {
        // A Completable for binding the stream to the video; the request is enqueued only when it
        // is subscribed.
        return Completable.create(emitter -> emitter.setCancellable(
                service.bind(videoToken, streamToken, new CompletableRequestCallback(emitter, gson))::cancel));
    }

    public Completable attachImage(String videoToken, String streamToken, File image) {
        // The file is only read when OkHttp writes the request, so it must still exist after
        // subscription.
        return Completable.create(emitter -> emitter.setCancellable(
                service.attachImage(videoToken, streamToken, image, new CompletableRequestCallback(emitter, gson))::cancel));
    }
}
