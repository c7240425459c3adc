package com.syrovik.androidsdk.callbacks;

import java.io.File;

/**
 * Callback interface used to notify the representation layer (your app)
 * about the upload status.  These contain actual results
 * of some operations, also the states of the recording.
 */
public interface IUploadingCallback extends IErrorCallback {

    /**
     * Called when uploading was started.
     *
     * @param token actual token of your video
     */
    void uploadingStarted(String token);

    /**
     * Called to report the upload progress.
     *
     * @param token actual token of your video
     * @param file  file you uploaded
     * @param now   number of bytes uploaded by a moment when the method was called, >= 0
     * @param total number of bytes needed to upload, >= now
     */
    void uploadProgress(String token, File file, long now, long total);

    /**
     * Called when the recording's file was uploaded.
     *
     * @param path  path of the uploaded file
     * @param token actual token of your video
     */
    void uploaded(String path, String token);

    /**
     * Called when you can react on state field in video
     *
     * @param token actual token of your video
     */
    void processing(String token);

    /**
     * Called when you can react on state field in video
     *
     * @param token actual token of your video
     */
    void processed(String token);

    /**
     * Called when you can react on state field in video
     *
     * @param token actual token of your video
     */
    void verified(String token);
}
