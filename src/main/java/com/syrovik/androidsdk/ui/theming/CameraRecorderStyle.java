package com.syrovik.androidsdk.ui.theming;

/**
 * Look of the camera recorder.
 */
public class CameraRecorderStyle {

    private final boolean hideControls;

    public CameraRecorderStyle(boolean hideControls) {
        this.hideControls = hideControls;
    }

    /**
     * The recorder's buttons are hidden, for apps that drive it through their own.
     */
    public boolean isHideControls() {
        return hideControls;
    }
}
