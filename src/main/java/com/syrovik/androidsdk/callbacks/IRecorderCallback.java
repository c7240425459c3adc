package com.syrovik.androidsdk.callbacks;

import com.syrovik.androidsdk.recorder.MicChecker;

/**
 * Callback interface used to transmit responses from recorder.  These contain actual results
 * of some operations, also the states of the recorder.
 */
public interface IRecorderCallback extends ICommonCallback,
        IUploadingCallback,
        MicChecker.Callback,
        IPermissionsCallback,
        ILiveStreamingCallback,
        IHarwareCheckCallback {

    /**
     * Called while the recorder was loaded and ready to record.
     */
    void readyToRecord();

    /**
     * Called while the recorder started recording video.
     */
    void recordingStarted();

    /**
     * Called with the current countdown value.
     */
    void countdown(int seconds);

    /**
     * Called while a record was finished.
     */
    void recordingStopped(String responseText);

    /**
     * Called while a record was finished and here you can get the info about the duration of recording.
     */
    void recordingProgress(long millisUntilFinished);

    /**
     * Called while video upload was selected.
     */
    void uploadSelected(String... paths);

    /**
     * Called while recording was submitted manually.
     */
    void manuallySubmitted();

    /**
     * Called while the recording was closed by user.
     */
    void canceledByUser();

    /**
     * Called when the camera was being taken a picture
     */
    void onPictureTaken(String coverImage);
}
