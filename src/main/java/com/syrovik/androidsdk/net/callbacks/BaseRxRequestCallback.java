/*
 * Adapts an OkHttp callback so that subclasses receive either a value or an error. A successful
 * response is first offered to processSuccessfulResponse. If that hook declines, the body becomes
 * the value: the raw byte stream when the target type is InputStream, otherwise a model parsed by
 * Gson. Transport failures, non-success statuses, null parse results and malformed JSON all reach
 * onError through onFailure.
 */
package com.syrovik.androidsdk.net.callbacks;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.syrovik.androidsdk.net.exceptions.ResponseException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public abstract class BaseRxRequestCallback<T> implements Callback {
    protected static final IOException EMPTY_JSON_EXCEPTION = new IOException("json is null or empty");
    protected Gson gson;
    protected Type modelClass;

    public BaseRxRequestCallback(Gson gson, Type modelClass){
        this.gson = gson;
        this.modelClass = modelClass;
    }

    protected abstract void onNext(T item);
    protected abstract void onError(Throwable e);

    @Override
    public void onFailure(Call call, IOException e) {
        onError(e);
    }

    /**
     * Hook that runs before any parsing. Returning true means the subclass has handled the
     * response, so the body is not read and onNext is not called.
     */
    protected boolean processSuccessfulResponse(Response response) {
        return false;
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        if(response.isSuccessful()){
            String json = null;
            try{
                boolean processed = processSuccessfulResponse(response);
                if (!processed) {
                    if (modelClass.equals(InputStream.class)) {
                        onNext((T) response.body().byteStream());
                    } else {
                        json = response.body().string();
                        // Gson returns null for an empty body, and that case is reported as
                        // EMPTY_JSON_EXCEPTION.
                        T model = gson.fromJson(json, modelClass);
                        if (model != null) {
                            onNext(model);
                        } else {
                            onFailure(call, EMPTY_JSON_EXCEPTION);
                        }
                    }
                }
                // A handed-over body stream stays open: its reader closes it, and the response.
                if (processed || !modelClass.equals(InputStream.class)) response.close();
            }catch (JsonSyntaxException e){
                // The raw body text is appended so the error shows what failed to parse.
                onFailure(call, new IOException(e.toString()+"\nJSON:\n"+json));
            }
        }else{
            // Closing first works because only the status code and message are read afterwards.
            response.close();
            onFailure(call, new ResponseException(response.code(), response.message()));
        }
    }
}
