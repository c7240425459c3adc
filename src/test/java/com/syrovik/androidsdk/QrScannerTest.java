/*
 * Checks that the QR scanner screen decodes a QR code from a camera preview frame, passes its text
 * to the configured callback and then finishes. The test grants camera permission, declares the
 * camera feature and registers one camera, then builds the activity from the intent startQrScanner
 * fired. It reaches the camera view's private Camera by reflection. Robolectric's preview callback
 * is then fed a frame drawn from a generated QR code at the camera's preview size.
 */
package com.syrovik.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.syrovik.androidsdk.qr.QrScannerCallback;
import com.syrovik.androidsdk.qr.QrScannerConfig;
import com.syrovik.androidsdk.ui.activities.QrScannerActivity;
import com.syrovik.androidsdk.widgets.cameraview.CameraView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class QrScannerTest {

    @After
    public void tearDown() {
        // ShadowCamera keeps camera info statically, so it is cleared between tests.
        ShadowCamera.clearCameraInfo();
    }

    @Test
    public void decodesAQrCodeFromACameraFrameAndCloses() throws Exception {
        SdkTestSupport.newProcess();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        List<String> decoded = new CopyOnWriteArrayList<>();
        Syrovik syrovik = new Syrovik("app-token", app);
        syrovik.setQrScannerConfig(new QrScannerConfig(true, new QrScannerCallback() {
            @Override
            public void onQrDecoded(String data) {
                decoded.add(data);
            }
        }));

        syrovik.startQrScanner();
        ActivityController<QrScannerActivity> controller = Robolectric.buildActivity(QrScannerActivity.class,
                shadowOf(app).getNextStartedActivity());
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat);
        Activity activity = controller.setup().get();
        // The camera view keeps its Camera in a private field, so the test reads it by reflection;
        // renaming that field breaks the test.
        Field field = CameraView.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(activity.findViewById(R.id.cv_qr_scanner));

        // The frame is built at the preview size the camera reports, so the frame's dimensions and
        // the camera's parameters agree.
        shadowOf(camera).invokePreviewCallback(frame(camera.getParameters().getPreviewSize(), "course:42"));
        // Decoding may finish off the main thread, so the test waits for the callback instead of
        // asserting at once.
        SdkTestSupport.waitFor(() -> !decoded.isEmpty());

        assertEquals(List.of("course:42"), decoded);
        assertTrue(activity.isFinishing());
    }

    /** A preview frame (NV21: its luminance first) showing the QR code of the text. */
    private static byte[] frame(Camera.Size size, String text) throws Exception {
        // The code is encoded at the full frame size, so each module covers many pixels.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
        // NV21 holds width*height luminance bytes followed by half as many chroma bytes; a 640x480
        // frame takes 460800 bytes, and the chroma part stays zero here.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Set modules become luminance 0 and unset ones 255, and the cast stores 255 as
                // the signed byte -1.
                frame[y * size.width + x] = code.get(x, y) ? 0 : (byte) 255;
            }
        }
        return frame;
    }
}
