/*
 * Holds a camera's CameraCharacteristics, built once from the id given to the constructor, and a
 * Callback that stays null until setCallback stores one.
 */
package com.syrovik.androidsdk.camera;

public class Camera {

    private Callback callback;

    private CameraCharacteristics characteristics;

    public Camera(String cameraId){
        characteristics = new CameraCharacteristics(cameraId);
    }

    public interface Callback{
        void opened();
        void closed();
    }

    public Callback getCallback() {
        return callback;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public CameraCharacteristics getCharacteristics() {
        return characteristics;
    }
}
