package com.syrovik.androidsdk.camera;

import com.syrovik.androidsdk.log.ZLog;

import java.util.List;

/**
 * Characteristics of one camera of the legacy camera API, read when first asked for, since the
 * camera has to be opened to read them.
 */
public class CameraCharacteristics {

    private final String cameraId;
    private Float maxZoom;

    public CameraCharacteristics(String cameraId) {
        this.cameraId = cameraId;
    }

    /**
     * The largest zoom ratio, e.g. 4.0; 0 when the camera has no zoom or cannot be opened.
     */
    @SuppressWarnings("deprecation")
    public float getMaxZoom() {
        if (maxZoom == null) {
            float result = 0;
            android.hardware.Camera camera = null;
            try {
                camera = android.hardware.Camera.open(Integer.parseInt(cameraId));
                android.hardware.Camera.Parameters parameters = camera.getParameters();
                List<Integer> ratios = parameters.getZoomRatios();
                if (parameters.isZoomSupported() && ratios != null) {
                    // Ratios are given in hundredths: 400 means 4x.
                    result = ratios.get(parameters.getMaxZoom()) / 100f;
                }
            } catch (RuntimeException e) {
                ZLog.e(e);
            } finally {
                if (camera != null) camera.release();
            }
            maxZoom = result;
        }
        return maxZoom;
    }
}
