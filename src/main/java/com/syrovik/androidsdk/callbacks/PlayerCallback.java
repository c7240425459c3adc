package com.syrovik.androidsdk.callbacks;

import java.util.List;

/**
 * The simplest implementation of {@link IPlayerCallback} interface where all methods do nothing,
 * made for convenience, to specify some particular state.
 */
public class PlayerCallback implements IPlayerCallback {

    /**
     * Every method is empty, so a subclass overrides only the events it needs. All other events
     * are ignored without notice.
     */
    @Override
    public void loaded() {
    }

    @Override
    public void error(Throwable e) {
    }

    @Override
    public void readyToPlay() {
    }

    @Override
    public void playing() {
    }

    @Override
    public void paused() {
    }

    @Override
    public void ended() {
    }

    @Override
    public void seek(long position) {
    }

    @Override
    public void accessGranted() {
    }

    @Override
    public void accessForbidden(List<String> mandatoryPermissions) {
    }
}
