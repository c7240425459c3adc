/*
 * Drives screen recording end to end: the recorder activity, the system consent, the recording
 * service, its notification buttons, prompts, the cover shot and the upload to the stub back end.
 * The recorder activity and the service are built by hand from the intents the SDK starts. Each
 * step the SDK takes therefore shows up as a next-started activity or service, which a helper
 * turns into a setup or an onStartCommand call. consentAndStart fakes the system's consent with a
 * proxy media-projection binder, and its first call creates the service controller kept in the
 * field. Later notification clicks reuse that controller. The class runs with SdkTestSupport's
 * ShadowCodec installed.
 */
package com.syrovik.androidsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.syrovik.androidsdk.net.ZHttpClient;
import com.syrovik.androidsdk.recorder.RecorderConfig;
import com.syrovik.androidsdk.recorder.ScreenRecordingService;
import com.syrovik.androidsdk.ui.activities.PlayerActivity;
import com.syrovik.androidsdk.ui.activities.ScreenRecorderActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import stubs.server.SdkBackEnd;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SdkTestSupport.ShadowCodec.class)
public class ScreenRecorderTest {

    private final SdkBackEnd backEnd = new SdkBackEnd();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created by the first consentAndStart and reused after that, so one service instance lives
     * through a whole test; each test's new instance starts with it null.
     */
    private ServiceController<ScreenRecordingService> service;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.newProcess();
        // The SDK's HTTP client is pointed at the URL the started back end reports.
        ZHttpClient.setBaseUrl(backEnd.start(0).url());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        backEnd.stop();
    }

    @Test
    public void theNotificationStopsPlaysAndSendsTheScreenRecording() throws Exception {
        SdkTestSupport.LoggingCallback callback = new SdkTestSupport.LoggingCallback();
        Syrovik syrovik = new Syrovik("app-token", app);
        syrovik.setRecorderConfig(new RecorderConfig.Builder().callback(callback).startDelay(0)
                .sendImmediately(false).confirmStopRecording(true).build());
        syrovik.startScreenRecorder(null);
        consentAndStart();
        assertTrue(callback.has("recordingStarted"));

        click(R.id.iv_stop); // asks first; "Continue" closes the prompt and the recording goes on
        // The Stop click started the recorder activity again, and setting it up shows the
        // confirmation dialog.
        Activity prompt = screenRecorderActivity().setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prompt.isFinishing());
        click(R.id.iv_stop);
        // The stop event's argument is the recording's path, and known bytes are written there in
        // place of encoder output.
        File file = new File(callback.argument("recordingStopped:"));
        byte[] video = "screen frames".getBytes();
        Files.write(file.toPath(), video);

        click(R.id.iv_play);
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        // The player is started with an array extra that holds only this file's URI.
        assertArrayEquals(new Uri[]{Uri.fromFile(file)}, play.getParcelableArrayExtra("ARG_PATH"));

        click(R.id.iv_send);
        assertTrue(callback.has("manuallySubmitted"));
        // Cover shots are on: the video goes once a cover is chosen, and then the service stops.
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        // Registering a frame for the file lets the cover-shot dialog build its thumbnails.
        ShadowMediaMetadataRetriever.addFrame(file.getAbsolutePath(), 0, Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
        // Send started the recorder activity again, and setting it up shows the cover-shot dialog.
        screenRecorderActivity().setup();
        RecyclerView thumbnails = ShadowDialog.getLatestDialog().findViewById(R.id.rv_thumbnails);
        SdkTestSupport.waitFor(() -> thumbnails.getAdapter().getItemCount() == 4);
        thumbnails.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Picking a cover starts the service with a new intent, which is delivered here with start
        // id 3.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        SdkTestSupport.waitFor(() -> callback.has("processed:"));
        assertArrayEquals(video, backEnd.videos.get(callback.argument("processed:")).file);
        assertFalse(callback.has("canceledByUser"));
        // The service still ran after Send, as the earlier check shows, and stops itself only once
        // the cover was chosen and the video sent.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void aRefusedConsentIsReportedAndAClosedRecordingIsCanceled() throws Exception {
        SdkTestSupport.LoggingCallback callback = new SdkTestSupport.LoggingCallback();
        Syrovik syrovik = new Syrovik("app-token", app);
        syrovik.setRecorderConfig(new RecorderConfig.Builder().callback(callback).startDelay(0).build());
        syrovik.startScreenRecorder(null);
        Activity activity = Robolectric.buildActivity(ScreenRecorderActivity.class, shadowOf(app).getNextStartedActivity())
                .setup().get();
        // Answering the projection request with RESULT_CANCELED is how the user's refusal reaches
        // the activity.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertEquals("[MEDIA_PROJECTION]", callback.argument("accessForbidden:"));
        // After a refusal no service is started.
        assertNull(shadowOf(app).getNextStartedService());

        syrovik.startScreenRecorder(null);
        consentAndStart();
        click(R.id.iv_stop);
        tap(R.id.iv_start); // after a Stop, Start asks for the screen again and records anew
        consentAndStart();
        // One recordingStarted for each granted consent, two in all.
        assertEquals(2, callback.log.stream().filter("recordingStarted"::equals).count());
        // Close after the second recording discards it: the stop and the cancel are both reported,
        // and nothing reaches the back end.
        click(R.id.iv_close);
        assertTrue(callback.has("recordingStopped:"));
        assertTrue(callback.has("canceledByUser"));
        assertTrue(backEnd.videos.isEmpty());
    }

    @Test
    public void aLiveStreamOfTheScreenIsCreatedStreamedAndBoundOnStop() throws Exception {
        SdkTestSupport.LoggingCallback callback = new SdkTestSupport.LoggingCallback();
        Syrovik syrovik = new Syrovik("app-token", app);
        syrovik.setRecorderConfig(new RecorderConfig.Builder().callback(callback).startDelay(0).liveStreaming(true).build());
        syrovik.startScreenRecorder(null);
        consentAndStart();
        SdkTestSupport.waitFor(() -> callback.has("streamingStarted"));
        SdkBackEnd.Video video = backEnd.videos.values().iterator().next();

        click(R.id.iv_stop);
        // Binding on the server finishes after the stop, so it is waited for.
        SdkTestSupport.waitFor(() -> video.bound);
        assertTrue(callback.has("streamingStopped"));
    }

    @Test
    public void sendAsksFirstAndAfterTheSystemEndsTheCaptureSendsWhatWasRecorded() throws Exception {
        SdkTestSupport.LoggingCallback callback = new SdkTestSupport.LoggingCallback();
        Syrovik syrovik = new Syrovik("app-token", app);
        syrovik.setRecorderConfig(new RecorderConfig.Builder().callback(callback).startDelay(0)
                .sendImmediately(false).confirmStopRecording(true).enableCoverShot(false).build());
        syrovik.startScreenRecorder(null);
        consentAndStart();

        click(R.id.iv_send); // asks first; "Continue" closes the prompt and the recording goes on
        // With confirmStopRecording on, Send only asks at first, so neither event has fired yet.
        assertFalse(callback.has("manuallySubmitted") || callback.has("recordingStopped:"));
        screenRecorderActivity().setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // The system ends the screen capture; Send then sends what was recorded until then.
        MediaProjection projection = ReflectionHelpers.getField(service.get(), "mediaProjection");
        ((IMediaProjectionCallback) ReflectionHelpers.callConstructor(
                Class.forName("android.media.projection.MediaProjection$MediaProjectionCallback"),
                ReflectionHelpers.ClassParameter.from(MediaProjection.class, projection))).onStop();
        // onStop on MediaProjection's internal callback, built by reflection around the service's
        // projection, stands for the system ending the capture; the idle lets main-looper work
        // from that stop run before the path is read.
        shadowOf(Looper.getMainLooper()).idle();
        File file = new File(callback.argument("recordingStopped:"));
        byte[] video = "screen frames".getBytes();
        Files.write(file.toPath(), video);
        // No prompt is answered this time; with the capture already ended, Send goes on to the
        // upload.
        click(R.id.iv_send);
        SdkTestSupport.waitFor(() -> callback.has("processed:"));
        assertArrayEquals(video, backEnd.videos.get(callback.argument("processed:")).file);
        assertTrue(callback.has("manuallySubmitted"));
    }

    /** The recorder activity asks for the screen; the user agrees and the service starts with the consent. */
    private void consentAndStart() {
        Activity activity = screenRecorderActivity().setup().get();
        // The request the activity launched for screen capture; its result is what the activity is
        // waiting for.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, consent());
        assertTrue(activity.isFinishing());
        Intent start = shadowOf(app).getNextStartedService();
        // The service is built and created only once, keeping that instance for the whole test.
        if (service == null) service = Robolectric.buildService(ScreenRecordingService.class, start).create();
        // The start ids used are 1 for consent, 2 for notification clicks and 3 for the cover
        // pick.
        service.withIntent(start).startCommand(0, 1);
    }

    /** The recorder activity the SDK started last, in the theme an app gives it. */
    private ActivityController<ScreenRecorderActivity> screenRecorderActivity() {
        ActivityController<ScreenRecorderActivity> controller = Robolectric.buildActivity(ScreenRecorderActivity.class,
                shadowOf(app).getNextStartedActivity());
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat);
        return controller;
    }

    /** The system's consent: the projection's binder, which here grants everything it is asked. */
    private static Intent consent() {
        // The binder returns the proxy as its own interface, so converting the binder back to
        // IMediaProjection yields this proxy.
        Binder binder = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    // The proxy answers by return type: the binder for IBinder, true for any
                    // boolean, the first argument echoed for an int (0 when there are no
                    // arguments), and null otherwise.
                    Class<?> type = method.getReturnType();
                    if (type == IBinder.class) return binder;
                    if (type == boolean.class) return true;
                    if (type == int.class) return args == null ? 0 : args[0];
                    return null;
                });
        binder.attachInterface(projection, "android.media.projection.IMediaProjection");
        Bundle extras = new Bundle();
        // The binder travels in the result under the projection extra's key, the way a real
        // consent result carries it.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        return new Intent().putExtras(extras);
    }

    /** Clicks a button of the service's notification and hands the service what the click sends. */
    private void click(int button) {
        tap(button);
        // A button click is expected to start the service with an intent; that intent has to exist
        // and is then delivered as start id 2.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(intent);
        service.withIntent(intent).startCommand(0, 2);
    }

    /** Clicks a button of the service's notification. */
    private void tap(int button) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification with a custom contentView is the one used; the first match is taken.
        Notification notification = shadowOf(manager).getAllNotifications().stream()
                .filter(n -> n.contentView != null).findFirst().get();
        // RemoteViews.apply inflates the notification's layout into real views, so clicking a
        // button fires its pending intent.
        View view = notification.contentView.apply(app, new FrameLayout(app));
        // Checking visibility first keeps the test from clicking a button the notification
        // currently hides.
        assertEquals(View.VISIBLE, view.findViewById(button).getVisibility());
        view.findViewById(button).performClick();
    }
}
