/*
 * Runs uploads against a local SdkBackEnd through the SDK's UploadingHandler and UploadingService
 * under Robolectric. The back end fails the first two uploads, so both recordings stay in the Room
 * queue, marked failed, each with an error notification. Firing one notification's Retry intent
 * into the service removes that notification, and the recording is then uploaded and processed, as
 * LoggingCallback reports. A last upload with a token the server does not know checks the 404
 * error, and that the HTTP connection pool ends up with no connection in use.
 */
package com.syrovik.androidsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ConnectionPool;

import stubs.server.SdkBackEnd;

@RunWith(RobolectricTestRunner.class)
public class UploadingTest {

    private final SdkBackEnd backEnd = new SdkBackEnd();

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.newProcess();
        // The base URL is set after newProcess, so the rebuilt SDK talks to this test's back end.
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
        File other = new File(app.getCacheDir(), "other.mp4");
        Files.write(other.toPath(), bytes);

        // Both uploads below fail, so each one gets its own error notification.
        backEnd.uploadsToFail.set(2);
        // Extra args with an empty value, an '=' and a comma check that they come back from the
        // queue unchanged.
        HashMap<String, String> args = new HashMap<>(Map.of("note", "", "query", "a=b", "tags", "red, blue"));
        syrovik.getUploadingHandler().uploadNow(new RecordingInfo(other, null, args));
        syrovik.getUploadingHandler().uploadNow(new RecordingInfo(recording, null, null));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for two notifications with actions, one per failed upload, since only those carry
        // the Retry button used below.
        SdkTestSupport.waitFor(() -> shadowOf(notifications).getAllNotifications().stream().filter(n -> n.actions != null).count() == 2);

        List<RecordingInfo> queue = SdkTestSupport.offMain(() -> RoomDb.getInstance(app).recordingInfoDao().getAll());
        assertEquals(2, queue.size());
        // A failed upload stays in the queue, marked failed, rather than being removed.
        assertTrue(queue.get(0).isFailed() && queue.get(1).isFailed());
        assertEquals(args, queue.stream().filter(row -> row.getRecording().equals(other)).findFirst().get().getExtraArgs());

        // The "Retry" action of the recording's error notification comes back to the service and takes it away.
        Notification error = shadowOf(notifications).getAllNotifications().stream()
                .filter(n -> n.actions != null && n.extras.getCharSequence(Notification.EXTRA_TITLE).toString()
                        .contains(recording.getName())).findFirst().get();
        assertEquals(app.getString(R.string.retry), error.actions[0].title.toString());
        // getSavedIntent gives the intent wrapped in the PendingIntent, which the test delivers
        // straight to the service as if the button had been tapped.
        Intent retry = shadowOf(error.actions[0].actionIntent).getSavedIntent();
        // In startCommand, 0 is the flags and 2 is the start id.
        service.withIntent(retry).startCommand(0, 2);
        assertFalse(shadowOf(notifications).getAllNotifications().contains(error));
        SdkTestSupport.waitFor(() -> callback.has("processed:"));

        String token = callback.argument("processed:");
        // The uploaded entry joins path and token with ':', so it must be the recording's path
        // followed by the token that processed reported.
        assertEquals(recording.getAbsolutePath() + ":" + token, callback.argument("uploaded:"));
        // The server holds exactly the bytes written to the file, stored under that token.
        assertArrayEquals(bytes, backEnd.videos.get(token).file);
        // The retried recording has left the queue; one row is still there.
        assertEquals(1, SdkTestSupport.offMain(() -> RoomDb.getInstance(app).recordingInfoDao().getAll()).size());

        // A queued recording whose video the server no longer has fails, and the refused request gives back its connection.
        RecordingInfo gone = new RecordingInfo(new File(app.getCacheDir(), "gone.mp4"), null, null);
        gone.setToken("gone");
        syrovik.getUploadingHandler().uploadNow(gone);
        // The back end refuses the unknown token with 404, and the callback logs the error by its
        // message.
        SdkTestSupport.waitFor(() -> callback.has("error:404"));
        ConnectionPool pool = ZHttpClient.getDefaultClient(app).connectionPool();
        // When every connection is idle, the refused request's response has been closed and its
        // connection returned to the pool.
        SdkTestSupport.waitFor(() -> pool.connectionCount() == pool.idleConnectionCount());
    }
}
