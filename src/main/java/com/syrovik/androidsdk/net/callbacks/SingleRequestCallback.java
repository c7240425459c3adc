/*
 * Resolves a Single with the parsed response through onSuccess, or fails it through tryOnError.
 * tryOnError skips the error when the Single has already been disposed.
 */
package com.syrovik.androidsdk.net.callbacks;

import com.google.gson.Gson;

import io.reactivex.SingleEmitter;

import java.lang.reflect.Type;

public class SingleRequestCallback<T> extends BaseRxRequestCallback<T> {
    private SingleEmitter<T> emitter;
    public SingleRequestCallback(SingleEmitter<T> emitter, Gson gson, Type modelClass){
        super(gson, modelClass);
        this.emitter = emitter;
    }

    @Override
    protected void onError(Throwable e) {
        emitter.tryOnError(e);
    }

    @Override
    protected void onNext(T item) {
        emitter.onSuccess(item);
    }
}
