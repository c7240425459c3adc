/*
 * OkHttp callback that also receives progress as bytes written so far out of a total.
 */
package com.syrovik.androidsdk.net.callbacks;

import java.io.File;

import okhttp3.Callback;

public interface IProgressCallback extends Callback {
    @Deprecated
    void onProgressUpdate(long bytesWritten, long totalBytes);
    void onProgressUpdate(String directUrl, File file, long bytesWritten, long totalBytes);
}
