package com.syrovik.androidsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.syrovik.androidsdk.db.impl.room.RoomDb;
import com.syrovik.androidsdk.db.impl.room.models.RecordingInfo;
import com.syrovik.androidsdk.net.ZHttpClient;
import com.syrovik.androidsdk.net.uploading.UploadingConfig;
import com.syrovik.androidsdk.net.uploading.impl.UploadingService;
import com.syrovik.androidsdk.recorder.RecorderConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import stubs.server.SdkBackEnd;

@RunWith(RobolectricTestRunner.class)
public class UploadingTest {

    private final SdkBackEnd backEnd = new SdkBackEnd();

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.newProcess();
        ZHttpClient.setBaseUrl(backEnd.start(0).url());
    }

    @After
    public void tearDown() {
        backEnd.stop();
    }

    @Test
    public void aFailedUploadStaysQueuedAndItsRetryActionSendsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SdkTestSupport.LoggingCallback callback = new SdkTestSupport.LoggingCallback();
        Syrovik syrovik = new Syrovik("app-token", app);
        syrovik.setRecorderConfig(new RecorderConfig.Builder().callback(callback).build());
        syrovik.setUploadingConfig(new UploadingConfig(20, 60_000));
        ServiceController<UploadingService> service = Robolectric.buildService(UploadingService.class).create();
        File recording = new File(app.getCacheDir(), "recording.mp4");
        byte[] bytes = "recorded video".getBytes();
        Files.write(recording.toPath(), bytes);

        backEnd.uploadsToFail.set(1);
        syrovik.getUploadingHandler().uploadNow(new RecordingInfo(recording, null, null));
        SdkTestSupport.waitFor(() -> callback.has("error:"));

        List<RecordingInfo> queue = SdkTestSupport.offMain(() -> RoomDb.getInstance(app).recordingInfoDao().getAll());
        assertEquals(1, queue.size());
        assertTrue(queue.get(0).isFailed());

        // The error notification's "Retry" action comes back to the service.
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification error = shadowOf(notifications).getAllNotifications().stream()
                .filter(n -> n.actions != null).findFirst().get();
        assertEquals(app.getString(R.string.retry), error.actions[0].title.toString());
        Intent retry = shadowOf(error.actions[0].actionIntent).getSavedIntent();
        service.withIntent(retry).startCommand(0, 2);
        SdkTestSupport.waitFor(() -> callback.has("processed:"));

        String token = callback.argument("processed:");
        assertEquals(recording.getAbsolutePath() + ":" + token, callback.argument("uploaded:"));
        assertArrayEquals(bytes, backEnd.videos.get(token).file);
        assertTrue(SdkTestSupport.offMain(() -> RoomDb.getInstance(app).recordingInfoDao().getAll()).isEmpty());
    }
}
