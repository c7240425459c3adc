/*
 * Keeps one Camera object per camera id found at construction, and answers id, count and zoom
 * queries through the legacy android.hardware.Camera API below Lollipop or through camera2's
 * CameraManager from Lollipop on. The constructor fills the map from getCameraIdList, so getCamera
 * knows only cameras present then and returns null for any other id. From Lollipop on, count and
 * zoom are read live from CameraManager rather than from the stored Camera objects.
 */
package com.syrovik.androidsdk;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;

import com.syrovik.androidsdk.camera.Camera;
import com.syrovik.androidsdk.log.ZLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class SyrovikCameraManager {
    private Map<String, Camera> camerasMap;
    private Context context;

    public SyrovikCameraManager(Context context) {
        this.context = context;
        camerasMap = new HashMap<>();
        // On legacy devices the ids are the camera indices as strings.
        for (String cameraId : getCameraIdList()) {
            camerasMap.put(cameraId, new Camera(cameraId));
        }
    }

    public Camera getCamera(String cameraId) {
        return camerasMap.get(cameraId);
    }

    /**
     * Builds a new list on each call; if CameraAccessException is thrown, it is logged and the
     * list comes back empty.
     */
    public List<String> getCameraIdList() {
        List<String> cameraIds = new ArrayList<>();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // For example, two legacy cameras give the ids "0" and "1".
            for (int i = 0; i < android.hardware.Camera.getNumberOfCameras(); i++) {
                cameraIds.add(String.valueOf(i));
            }
        } else {
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            try {
                String[] idList = manager.getCameraIdList();
                cameraIds.addAll(Arrays.asList(idList));
            } catch (CameraAccessException e) {
                ZLog.e(e);
            }
        }
        return cameraIds;
    }

    public int getNumberOfCameras() {
        // Uses the legacy count below Lollipop; from Lollipop on it starts at 0 and stays 0 if
        // reading the id list fails.
        int numberOfCameras = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? android.hardware.Camera.getNumberOfCameras() : 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            try {
                numberOfCameras = manager.getCameraIdList().length;
            } catch (CameraAccessException e) {
                ZLog.e(e);
            }
        }
        return numberOfCameras;
    }


    public boolean isZoomSupported(String cameraId) {
        // Any positive maximum counts as supported, so the 0 left by a failed read means
        // unsupported.
        return getMaxZoom(cameraId) > 0;
    }

    /**
     * Below Lollipop it reads through the stored Camera, so cameraId must be one found at
     * construction. From Lollipop on it reads SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, and an access
     * failure leaves 0.
     */
    public float getMaxZoom(String cameraId) {
        float maxZoom = 0;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            maxZoom = getCamera(cameraId).getCharacteristics().getMaxZoom();
        } else {
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            try {
                CameraCharacteristics cameraCharacteristics = manager.getCameraCharacteristics(cameraId);
                maxZoom = cameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
            } catch (CameraAccessException e) {
                ZLog.e(e);
            }
        }
        return maxZoom;
    }
}
