package com.syrovik.androidsdk.callbacks;

/**
 * Callback interface used to transmit the states of the player.
 */
public interface IPlayerCallback extends ICommonCallback, IPermissionsCallback {

    /**
     * Called while the next video of the queue was prepared.
     */
    void readyToPlay();

    void playing();

    void paused();

    void ended();

    /**
     * Called while the user moved the playback to the position, in milliseconds.
     */
    void seek(long position);
}
