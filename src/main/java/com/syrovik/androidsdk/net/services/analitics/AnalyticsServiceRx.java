/*
 * Presents analytics posting as a Completable: each subscription enqueues one POST, and disposing
 * the subscription cancels it.
 */
package com.syrovik.androidsdk.net.services.analitics;

import com.google.gson.Gson;
import com.syrovik.androidsdk.net.callbacks.CompletableRequestCallback;
import com.syrovik.androidsdk.net.models.analitics.AnalyticsEventsListModel;

import io.reactivex.Completable;

public class AnalyticsServiceRx {

    private final IAnalyticsService service;
    private final Gson gson;

    public AnalyticsServiceRx(IAnalyticsService service, Gson gson) {
        this.service = service;
        this.gson = gson;
    }

    public Completable postEvents(AnalyticsEventsListModel events) {
        // Nothing is sent until subscription; CompletableRequestCallback turns the response into
        // completion or error.
        return Completable.create(emitter -> emitter.setCancellable(
                service.postEvents(events, new CompletableRequestCallback(emitter, gson))::cancel));
    }
}
