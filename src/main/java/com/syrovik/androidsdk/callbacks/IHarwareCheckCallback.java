package com.syrovik.androidsdk.callbacks;

/**
 * Callback interface used to notify media objects about camera or microphone being presented or not
 */
public interface IHarwareCheckCallback {
    void hasCamera();

    void hasMicrophone();

    /**
     * Counterparts of hasCamera and hasMicrophone for a missing device.
     */
    void noCamera();

    void noMicrophone();
}
