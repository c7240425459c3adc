/*
 * Turns a request that reports progress into an Observable of byte counts. Each progress update
 * emits bytesWritten, a successful response completes the stream, and a failed call or non-success
 * status errors it. Each override first calls the matching no-op method of ProgressCallback.
 */
package com.syrovik.androidsdk.net.callbacks;

import com.syrovik.androidsdk.net.exceptions.ResponseException;

import io.reactivex.ObservableEmitter;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public class ObservableProgressRequestCallback extends ProgressCallback{
    private ObservableEmitter<Long> emitter;

    public ObservableProgressRequestCallback(ObservableEmitter<Long> emitter){
        this.emitter = emitter;
    }

    protected void onError(Throwable e) {
        emitter.tryOnError(e);
    }

    protected void onNext(Long item) {
        emitter.onNext(item);
    }

    protected void onComplete(){
        emitter.onComplete();
    }

    @Override
    public void onProgressUpdate(String key, File file, long bytesWritten, long totalBytes) {
        super.onProgressUpdate(key, file, bytesWritten, totalBytes);
        // Only bytesWritten is emitted; the key, file and totalBytes are dropped.
        onNext(bytesWritten);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        super.onFailure(call, e);
        onError(e);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        super.onResponse(call, response);
        // Only the status is read, so the body is closed at once.
        response.close();
        // isSuccessful checks the status code, which is still readable after close.
        if(response.isSuccessful()){
            onComplete();
        }else{
            // This goes through this class's onFailure, so the error reaches the emitter by
            // tryOnError. tryOnError does not deliver it if the subscriber has already been
            // disposed.
            onFailure(call, new ResponseException(response.code(), response.message()));
        }
    }
}
