package com.syrovik.androidsdk.widgets.cameraview;

/**
 * Helpers shared by the camera and screen recorders.
 */
public final class SyrovikCameraUtils {

    private static final int FRAME_RATE = 30;
    private static final float BITS_PER_PIXEL = 0.1f;

    private SyrovikCameraUtils() {
    }

    /**
     * Video bitrate that suits a frame size at 30 fps: 1280x720 gives about 2.8 Mbit/s.
     */
    public static int getBitrate(Size size) {
        return (int) (size.getWidth() * size.getHeight() * FRAME_RATE * BITS_PER_PIXEL);
    }
}
