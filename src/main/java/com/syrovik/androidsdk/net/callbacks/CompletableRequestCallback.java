/*
 * Completes a Completable when a request succeeds and errors it otherwise. The body is never
 * parsed, because processSuccessfulResponse completes the emitter and returns true.
 */
package com.syrovik.androidsdk.net.callbacks;

import com.google.gson.Gson;

import io.reactivex.CompletableEmitter;

import okhttp3.Response;

public class CompletableRequestCallback extends BaseRxRequestCallback{
    private CompletableEmitter emitter;

    public CompletableRequestCallback(CompletableEmitter emitter, Gson gson){
        // This type is never used for parsing, since the hook below always returns true.
        super(gson, boolean.class);
        this.emitter = emitter;
    }

    @Override
    protected boolean processSuccessfulResponse(Response response) {
        emitter.onComplete();
        return true;
    }

    @Override
    protected void onError(Throwable e) {
        emitter.tryOnError(e);
    }

    @Override
    protected void onNext(Object o) {
        emitter.onComplete();
    }
}
