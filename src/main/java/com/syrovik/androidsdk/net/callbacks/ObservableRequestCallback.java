/*
 * Feeds parsed responses into an Observable. Each successful response emits one item, failures go
 * to tryOnError, and the emitter is never completed here.
 */
package com.syrovik.androidsdk.net.callbacks;

import com.google.gson.Gson;

import io.reactivex.ObservableEmitter;

import java.lang.reflect.Type;

public class ObservableRequestCallback<T> extends BaseRxRequestCallback<T> {
    private ObservableEmitter<T> emitter;

    public ObservableRequestCallback(ObservableEmitter<T> emitter, Gson gson, Type modelClass){
        super(gson, modelClass);
        this.emitter = emitter;
    }

    @Override
    protected void onError(Throwable e) {
        emitter.tryOnError(e);
    }

    @Override
    protected void onNext(T item) {
        emitter.onNext(item);
    }
}
