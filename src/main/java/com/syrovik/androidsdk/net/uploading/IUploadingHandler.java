package com.syrovik.androidsdk.net.uploading;

import com.syrovik.androidsdk.db.impl.room.models.RecordingInfo;

/**
 * Uploads recordings through the queue kept in the database. A recording stays queued until its
 * video is processed; a failed one stays, marked failed, until it is retried.
 */
public interface IUploadingHandler {

    UploadingConfig getConfig();

    /**
     * Null restores the default config.
     */
    void setConfig(UploadingConfig config);

    void addUploadingCallback(Callback callback);

    void removeUploadingCallback(Callback callback);

    /**
     * Queues the recording and uploads it at once.
     */
    void uploadNow(RecordingInfo recordingInfo);

    /**
     * Follows the processing of a recording that is already uploaded.
     */
    void checkStatusNow(RecordingInfo recordingInfo);

    /**
     * Tries the recording again after the config's "try later" delay.
     */
    void schedule(RecordingInfo recordingInfo);

    /**
     * Every call comes on the main thread.
     */
    interface Callback {
        /**
         * Nothing is being uploaded or followed any more.
         */
        void onEmptyQueue();

        void uploadingStarted(RecordingInfo recordingInfo);

        void uploadProgress(RecordingInfo recordingInfo, long currentProgress, long maxProgress);

        void uploaded(RecordingInfo recordingInfo);

        void verified(RecordingInfo recordingInfo);

        void processing(RecordingInfo recordingInfo);

        void processed(RecordingInfo recordingInfo);

        void error(RecordingInfo recordingInfo, Throwable exc);
    }
}
