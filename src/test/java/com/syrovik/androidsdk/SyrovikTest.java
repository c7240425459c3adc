/*
 * Tests Syrovik itself. The first test checks that its tokens and configs survive a simulated
 * process death once the app has gone to the background. The second checks that it lists the
 * device's cameras with a maximum zoom read from the legacy Camera parameters. Each test starts
 * from newProcess, so no singleton carries over from another test.
 */
package com.syrovik.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.hardware.camera2.CameraManager;

import com.syrovik.androidsdk.net.uploading.UploadingConfig;
import com.syrovik.androidsdk.recorder.RecorderConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SyrovikTest {

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.newProcess();
    }

    @Test
    public void stateSavedWhenTheAppGoesToTheBackgroundIsRestoredByGetInstance() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Syrovik syrovik = new Syrovik("app-token", app);
        syrovik.setServerAuthToken("server-token");
        syrovik.setClientAuthToken("client-token");
        HashMap<String, String> extraArgs = new HashMap<>();
        extraArgs.put("course", "7");
        syrovik.setRecorderConfig(new RecorderConfig.Builder().extraArgs(extraArgs).build());
        syrovik.setUploadingConfig(new UploadingConfig(100, 5000));

        // The app's only activity stops: the app is in the background.
        Robolectric.buildActivity(Activity.class).setup().pause().stop();

        // newProcess drops the in-memory instance, so getInstance can only get these values back
        // from what was saved when the activity stopped.
        SdkTestSupport.newProcess();
        Syrovik restored = Syrovik.getInstance(app);

        assertNotSame(syrovik, restored);
        assertEquals("app-token", restored.getAppToken());
        assertEquals("server-token", restored.getServerAuthToken());
        assertEquals("client-token", restored.getClientAuthToken());
        assertEquals(extraArgs, restored.getRecorderConfig().getExtraArgs());
        // 5000 is the second UploadingConfig argument, read back here as the try-later delay.
        assertEquals(5000, restored.getUploadingConfig().getTryLaterDelay());
    }

    @Test
    public void getCameraIdListAndGetCameraListTheDevicesCamerasAndTheirZoom() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        shadowOf(cameras).addCamera("1", ShadowCameraCharacteristics.newCameraCharacteristics());
        // Zoom is set through the old android.hardware.Camera API on camera 0 only; camera 1 gets
        // no zoom parameters.
        android.hardware.Camera back = android.hardware.Camera.open(0);
        android.hardware.Camera.Parameters parameters = back.getParameters();
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", 2);
        parameters.set("zoom-ratios", "100,200,400");
        back.setParameters(parameters);
        back.release();

        Syrovik syrovik = new Syrovik("app-token", app);

        assertEquals(List.of("0", "1"), syrovik.getCameraIdList());
        // max-zoom 2 selects the third entry of zoom-ratios, 400, and ratios are in hundredths, so
        // the expected maximum is 4x. Camera 1 has no zoom parameters and gives 0.
        assertEquals(4f, syrovik.getCamera("0").getCharacteristics().getMaxZoom(), 0);
        assertEquals(0f, syrovik.getCamera("1").getCharacteristics().getMaxZoom(), 0);
        // An id that is not in the camera list gives null rather than an exception.
        assertNull(syrovik.getCamera("2"));
    }
}
