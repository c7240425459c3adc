/*
 * Exposes crash reporting as a Completable over CrashTrackingService: the POST is enqueued when
 * subscribed and cancelled if the subscriber disposes.
 */
package com.syrovik.androidsdk.net.services.crashtracking;

import com.google.gson.Gson;
import com.syrovik.androidsdk.net.callbacks.CompletableRequestCallback;
import com.syrovik.androidsdk.net.models.crashtracking.CrashInfo;

import io.reactivex.Completable;

public class CrashTrackingServiceRx implements ICrashTrackingServiceRx {

    private final CrashTrackingService service;
    private final Gson gson;

    public CrashTrackingServiceRx(CrashTrackingService service, Gson gson) {
        this.service = service;
        this.gson = gson;
    }

    @Override
    public Completable postCrashInfo(CrashInfo crashInfo) {
        // CompletableRequestCallback receives the shared Gson and ends the Completable according
        // to the response.
        return Completable.create(emitter -> emitter.setCancellable(
                service.postCrashInfo(crashInfo, new CompletableRequestCallback(emitter, gson))::cancel));
    }
}
