package com.syrovik.androidsdk.net.uploading;

/**
 * Timing of the uploads: how often an uploaded video's status is asked for, and how long "try
 * later" waits before uploading again.
 */
public class UploadingConfig {

    public static final UploadingConfig DEFAULT = new UploadingConfig(2000, 15 * 60 * 1000);

    private final long statusCheckInterval;
    private final long tryLaterDelay;

    public UploadingConfig(long statusCheckInterval, long tryLaterDelay) {
        this.statusCheckInterval = statusCheckInterval;
        this.tryLaterDelay = tryLaterDelay;
    }

    public long getStatusCheckInterval() {
        return statusCheckInterval;
    }

    public long getTryLaterDelay() {
        return tryLaterDelay;
    }
}
