package com.syrovik.androidsdk.callbacks;

/**
 * Callback interface used to report errors of media objects.
 */
public interface IErrorCallback {

    /**
     * Called while an error happened.
     */
    void error(Throwable e);
}
