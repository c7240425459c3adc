/*
 * Empty implementation of IProgressCallback for subclasses to extend, overriding only the events
 * they need. Every method does nothing, including the OkHttp response and failure hooks.
 */
package com.syrovik.androidsdk.net.callbacks;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public class ProgressCallback implements IProgressCallback {
    @Deprecated
    @Override
    public void onProgressUpdate(long bytesWritten, long totalBytes) {
    }

    @Override
    public void onProgressUpdate(String directUrl, File file, long bytesWritten, long totalBytes) {

    }

    @Override
    public void onFailure(Call call, IOException e) {

    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {

    }
}
