/*
 * Exercises the camera recorder screen under Robolectric: recording to a cache file and uploading
 * it, still-image capture, live streaming to the stub back end, and a cover shot chosen after the
 * activity is recreated. Each test builds CameraRecorderActivity directly, not from an SDK-started
 * intent, and sets an AppCompat theme on it first. The SDK is configured through a new Syrovik
 * before that build, so the activity finds the recorder config in place. Robolectric's camera,
 * media recorder and metadata retriever shadows take the hardware's place. The test writes the
 * bytes an encoder would have produced into the output file, so the upload has known content to
 * compare.
 */
package com.syrovik.androidsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.syrovik.androidsdk.net.uploading.UploadingConfig;
import com.syrovik.androidsdk.recorder.RecorderConfig;
import com.syrovik.androidsdk.recorder.ZRecorder;
import com.syrovik.androidsdk.ui.activities.CameraRecorderActivity;
import com.syrovik.androidsdk.ui.dialogs.SelectCoverShotDialog;
import com.syrovik.androidsdk.widgets.cameraview.CameraView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import stubs.server.SdkBackEnd;

@RunWith(RobolectricTestRunner.class)
public class CameraRecorderTest {

    /**
     * A fresh stub server for each test instance, stopped in tearDown.
     */
    private final SdkBackEnd backEnd = new SdkBackEnd();

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.newRecorderProcess(backEnd);
        // Registers one back-facing camera at id 0 so the camera view has a device to open;
        // tearDown clears it because ShadowCamera keeps camera info statically across tests.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
    }

    @After
    public void tearDown() {
        backEnd.stop();
        ShadowCamera.clearCameraInfo();
    }

    @Test
    public void recordsToItsFileAndSendAndCloseUploadsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SdkTestSupport.LoggingCallback callback = new SdkTestSupport.LoggingCallback();
        // As the app's SyrovikActivity configures it.
        Syrovik syrovik = new Syrovik("app-token", app);
        // The server auth token is expected to arrive later as the server_auth field of the
        // upload.
        syrovik.setServerAuthToken("server-token");
        // With cover shots off, Send-and-close leads to the upload with no cover dialog in
        // between.
        syrovik.setRecorderConfig(new RecorderConfig.Builder().callback(callback)
                .sendImmediately(false).enableCoverShot(false).maxDuration(60_000).build());
        syrovik.setUploadingConfig(new UploadingConfig(20, 60_000));

        ActivityController<CameraRecorderActivity> controller = Robolectric.buildActivity(CameraRecorderActivity.class);
        // The theme is set on the not yet created activity, because its AppCompat views need an
        // AppCompat theme when they are inflated.
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat);
        CameraRecorderActivity activity = controller.setup().get();
        assertTrue(callback.has("readyToRecord"));

        activity.findViewById(R.id.v_start_stop).performClick();
        // No startDelay(0) is set here, so recording only starts once this idle has run the
        // countdown on the fake clock.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3)); // the start countdown
        // getRecorder exposes the MediaRecorder, so its shadow can report the recording state and
        // the output path the SDK chose.
        MediaRecorder recorder = ((CameraView) activity.findViewById(R.id.cv)).getRecorder();
        ShadowMediaRecorder shadowRecorder = shadowOf(recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowRecorder.getState());
        File file = new File(shadowRecorder.getOutputPath());
        assertEquals(ZRecorder.DEFAULT_CACHE_CONFIG.getCacheRoot(), file.getParentFile());
        byte[] video = "camera frames".getBytes();
        Files.write(file.toPath(), video); // what the encoder would have written

        // Send-and-close finishes the screen and uploads in the background, hence the wait on
        // processed.
        activity.findViewById(R.id.v_send_and_close).performClick();
        assertTrue(activity.isFinishing());
        SdkTestSupport.waitFor(() -> callback.has("processed:"));

        String token = callback.argument("processed:");
        // The uploaded event's argument joins the local path and the token with a colon, tying
        // this file to the stored video.
        assertEquals(file.getAbsolutePath() + ":" + token, callback.argument("uploaded:"));
        assertArrayEquals(video, backEnd.videos.get(token).file);
        assertEquals("server-token", backEnd.videos.get(token).fields.get("server_auth"));

        // The same host asks for a still image instead: the image-capture screen hands back the camera's JPEG.
        syrovik.setRecorderConfig(new RecorderConfig.Builder().callback(callback).imageOnlyMode(true).build());
        // The same Syrovik's new image-only config is picked up by a freshly built activity.
        ActivityController<CameraRecorderActivity> still = Robolectric.buildActivity(CameraRecorderActivity.class);
        still.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat);
        CameraRecorderActivity stillActivity = still.setup().get();
        assertNotNull(stillActivity.findViewById(R.id.btn_flash_mode));
        stillActivity.findViewById(R.id.v_start_stop).performClick();
        // The picture's path is read right after the click, with no idle or wait in between.
        File picture = new File(callback.argument("onPictureTaken:"));
        assertEquals(ZRecorder.DEFAULT_CACHE_CONFIG.getCacheRoot(), picture.getParentFile());
        assertTrue(picture.exists());
    }

    @Test
    public void aLiveStreamIsCreatedStreamedAndBoundOnStop() throws Exception {
        SdkTestSupport.LoggingCallback callback = new SdkTestSupport.LoggingCallback();
        Syrovik syrovik = new Syrovik("app-token", RuntimeEnvironment.getApplication());
        // Live streaming with startDelay(0) and a 5000 ms maximum duration.
        syrovik.setRecorderConfig(new RecorderConfig.Builder().callback(callback).liveStreaming(true).startDelay(0)
                .maxDuration(5_000).build());
        ActivityController<CameraRecorderActivity> controller = Robolectric.buildActivity(CameraRecorderActivity.class);
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat);
        CameraRecorderActivity activity = controller.setup().get();

        activity.findViewById(R.id.v_start_stop).performClick();
        // Creating the stream goes through the back end, so the test waits for streamingStarted
        // before taking the one video the back end created.
        SdkTestSupport.waitFor(() -> callback.has("streamingStarted"));
        SdkBackEnd.Video video = backEnd.videos.values().iterator().next();
        CameraView camera = activity.findViewById(R.id.cv);
        assertTrue(camera.isStreaming());

        activity.findViewById(R.id.v_start_stop).performClick();
        // The camera view and the callback show the stop at once, but binding the video on the
        // server finishes later, hence the wait.
        assertFalse(camera.isStreaming());
        assertTrue(callback.has("streamingStopped"));
        SdkTestSupport.waitFor(() -> video.bound);

        // The stopped stream's max duration ends with it and cuts no later stream short.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Three seconds have passed since the first stream started, and three more are idled
        // below, about six in all, which is past the first stream's 5000 ms maximum; a timer left
        // over from it would stop this new stream.
        activity.findViewById(R.id.v_start_stop).performClick();
        SdkTestSupport.waitFor(camera::isStreaming);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(camera.isStreaming());
        activity.findViewById(R.id.v_start_stop).performClick();
        // allMatch covers both streams' videos, so each of them has to be bound.
        SdkTestSupport.waitFor(() -> backEnd.videos.values().stream().allMatch(v -> v.bound));

        // A stream the server could not create leaves no progress showing.
        backEnd.stop();
        // With the back end stopped, creating the stream fails, and the wait needs both the error
        // event and the preparing progress hidden.
        activity.findViewById(R.id.v_start_stop).performClick();
        View progress = activity.findViewById(R.id.ll_preparing_stream_progress);
        SdkTestSupport.waitFor(() -> callback.has("error:") && progress.getVisibility() == View.GONE);
    }

    @Test
    public void aCoverShotPickedAfterTheScreenTurnsIsSentWithTheVideo() throws Exception {
        SdkTestSupport.LoggingCallback callback = new SdkTestSupport.LoggingCallback();
        new Syrovik("app-token", RuntimeEnvironment.getApplication())
                .setRecorderConfig(new RecorderConfig.Builder().callback(callback).startDelay(0).build());
        ActivityController<CameraRecorderActivity> controller = Robolectric.buildActivity(CameraRecorderActivity.class);
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat);
        CameraRecorderActivity activity = controller.setup().get();
        // startDelay(0) makes this click start recording at once, so the recorder's output path
        // exists without idling.
        activity.findViewById(R.id.v_start_stop).performClick();
        File file = new File(shadowOf(((CameraView) activity.findViewById(R.id.cv)).getRecorder()).getOutputPath());
        Files.write(file.toPath(), "camera frames".getBytes());
        // A 16x16 frame at time 0 registered for this path is what the metadata retriever hands
        // back when thumbnails are extracted.
        ShadowMediaMetadataRetriever.addFrame(file.getAbsolutePath(), 0, Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
        activity.findViewById(R.id.v_start_stop).performClick(); // the cover shot dialog opens

        // recreate destroys and rebuilds the activity as a configuration change would; finding the
        // dialog by tag in the new activity's fragment manager shows that it survived.
        controller.recreate();
        SelectCoverShotDialog dialog = (SelectCoverShotDialog) controller.get().getSupportFragmentManager()
                .findFragmentByTag(SelectCoverShotDialog.TAG);
        RecyclerView thumbnails = dialog.requireView().findViewById(R.id.rv_thumbnails);
        SdkTestSupport.waitFor(() -> thumbnails.getAdapter().getItemCount() == 4);
        // Picking the first thumbnail lets the send that the cover dialog was holding go ahead.
        thumbnails.findViewHolderForAdapterPosition(0).itemView.performClick();
        SdkTestSupport.waitFor(() -> callback.has("processed:"));
        SdkBackEnd.Video video = backEnd.videos.get(callback.argument("processed:"));
        assertArrayEquals("camera frames".getBytes(), video.file);
        // The cover shot reaches the back end separately from the video, so it is waited for on
        // its own.
        SdkTestSupport.waitFor(() -> video.coverShot != null);
    }
}
