package com.syrovik.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.app.Activity;
import android.app.Application;

import com.syrovik.androidsdk.net.uploading.UploadingConfig;
import com.syrovik.androidsdk.recorder.RecorderConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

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

        SdkTestSupport.newProcess();
        Syrovik restored = Syrovik.getInstance(app);

        assertNotSame(syrovik, restored);
        assertEquals("app-token", restored.getAppToken());
        assertEquals("server-token", restored.getServerAuthToken());
        assertEquals("client-token", restored.getClientAuthToken());
        assertEquals(extraArgs, restored.getRecorderConfig().getExtraArgs());
        assertEquals(5000, restored.getUploadingConfig().getTryLaterDelay());
    }
}
