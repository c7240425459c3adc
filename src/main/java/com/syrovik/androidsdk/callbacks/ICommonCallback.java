package com.syrovik.androidsdk.callbacks;

/**
 * Callback interface used to detect that media object loading was finished without errors or with errors
 */
public interface ICommonCallback extends IErrorCallback {

    /**
     * Called while the media object has been loaded without any errors.
     */
    void loaded();
}
