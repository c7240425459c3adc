/*
 * Runs screen capture as a foreground service driven by intent actions: ACTION_START hands over a
 * capture consent result, which becomes a media projection, then an optional countdown, then
 * either a local recording through ZRecorder or a live stream through LiveStreamer, both fed by a
 * virtual display that mirrors the screen. Stopping a recording keeps its file for Play and Send
 * and may upload it through the uploading handler, first asking ScreenRecorderActivity for a cover
 * shot when the config enables one. Stopping a stream binds its video and stream tokens through
 * the API. The flags isRecording and isStreaming decide what Stop, Send and Close do, and each
 * start and stop reposts one notification with a different set of visible buttons.
 */
package com.syrovik.androidsdk.recorder;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Surface;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.pedro.encoder.video.FormatVideoEncoder;
import com.syrovik.androidsdk.BaseForegroundService;
import com.syrovik.androidsdk.R;
import com.syrovik.androidsdk.ScreenRecordServiceNotificationConfig;
import com.syrovik.androidsdk.callbacks.IRecorderCallback;
import com.syrovik.androidsdk.db.impl.room.models.RecordingInfo;
import com.syrovik.androidsdk.livestreaming.ILiveStreamer;
import com.syrovik.androidsdk.livestreaming.LiveStreamer;
import com.syrovik.androidsdk.log.ZLog;
import com.syrovik.androidsdk.ui.activities.PlayerActivity;
import com.syrovik.androidsdk.ui.activities.ScreenRecorderActivity;
import com.syrovik.androidsdk.utils.FileUtils;
import com.syrovik.androidsdk.widgets.cameraview.Size;
import com.syrovik.androidsdk.widgets.cameraview.SyrovikCameraUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * Uses syrovik, notificationManager and NOTIFICATION_ID_COUNTER from BaseForegroundService; the
 * notification is posted in initService, before any capture begins, so the service stays in the
 * foreground for the whole session.
 */
public class ScreenRecordingService extends BaseForegroundService {

    private static final String TAG = ScreenRecordingService.class.getSimpleName();
    /**
     * Actions handled by onStartCommand, except ACTION_DISMISS, which this class only broadcasts;
     * ACTION_COVER_SHOT_SELECTED arrives with the cover shot and video files as extras.
     */
    public static final String ACTION_START = "com.syrovik.intent.action.START";
    public static final String ACTION_STOP = "com.syrovik.intent.action.STOP";
    public static final String ACTION_SEND = "com.syrovik.intent.action.SEND";
    public static final String ACTION_PAUSE = "com.syrovik.intent.action.PAUSE";
    public static final String ACTION_RESUME = "com.syrovik.intent.action.RESUME";
    public static final String ACTION_PLAY = "com.syrovik.intent.action.PLAY";
    public static final String ACTION_CLOSE = "com.syrovik.intent.action.CLOSE";
    public static final String ACTION_DISMISS = "com.syrovik.intent.action.DISMISS";
    public static final String ACTION_COVER_SHOT_SELECTED = "com.syrovik.intent.action.COVER_SELECTED";

    /**
     * Extras of ACTION_START holding the result code and data of the capture consent, passed on to
     * MediaProjectionManager.
     */
    public static final String ARG_RESULT_CODE = "ARG_RESULT_CODE";
    public static final String ARG_RESULT_DATA = "ARG_RESULT_DATA";
    /**
     * Capture size in portrait; getActualSize swaps the two in landscape, so video is always 1080
     * by 1920 or 1920 by 1080 whatever the real screen size.
     */
    private static final int DISPLAY_WIDTH = 1080;
    private static final int DISPLAY_HEIGHT = 1920;
    /**
     * Taken once, when the class is initialised, from the counter kept in BaseForegroundService.
     */
    private static final int NOTIFICATION_ID = NOTIFICATION_ID_COUNTER.incrementAndGet();

    private MediaProjectionManager projectionManager;
    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;
    private ZRecorder recorder;
    /**
     * File of the latest finished recording; reset leaves it, so Play and Send in the idle
     * notification still find it, and while it is null those buttons stay hidden.
     */
    private File lastRecordedFile;
    private MicChecker micCheker;
    private ILiveStreamer liveStreamer;
    private RemoteViews notificationLayout;
    private int iconResId = R.drawable.ic_syrovik;
    private int textResId = R.string.default_notification_message;
    private int screenDensity;
    private CountDownHandler countDownHandler = new CountDownHandler();
    private FixedUpdateHandler fixedUpdateHandler = new FixedUpdateHandler();
    private IRecorderCallback callback;
    protected int videoBitrate;
    protected Size desiredSize;
    private RecorderConfig recorderConfig;
    private ScreenRecordServiceNotificationConfig notificationConfig;
    /**
     * Tokens of the video and stream made for the current live stream, kept so bindStream can link
     * them once streaming stops.
     */
    private String vt;
    private String st;
    private boolean isRecording;
    private boolean isStreaming;
    /**
     * Reloaded from the config at each recording start and cleared by the first stop request, so a
     * recording asks for confirmation at most once and the next stop goes straight through.
     */
    private boolean shouldConfirmStop;
    /**
     * Set once an upload is handed off or a stream starts; close reports a cancel only while this
     * is still false.
     */
    private boolean recordingActionPerformed;
    /**
     * Set by Send when the upload will wait for a cover shot, so the service closes only after
     * ACTION_COVER_SHOT_SELECTED instead of right away.
     */
    private boolean closeOnCoverShot;
    private HashMap<String, String> extraArgs;

    /**
     * The system can end the projection on its own. This stops whichever capture is running first,
     * so the recorder or streamer is stopped before the display and projection are released. A
     * recording stopped here is kept as the last recorded file, for Play and Send.
     */
    private MediaProjection.Callback mediaProjectionCallback = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            if (isRecording) {
                stopRecording();
                // reset also stops the progress and countdown handlers and the mic checker, which
                // stopRecording alone leaves running.
                reset();
            } else if (isStreaming) {
                stopLiveStreaming();
            }
            stopScreenSharing();
        }
    };

    @Override
    protected void initService() {
        // Resolution, bitrate, callback and extra args are read once here; start delay, cover shot
        // and send settings are read again from syrovik at each use.
        super.initService();
        extraArgs = syrovik.getRecorderConfig().getExtraArgs();
        recorderConfig = syrovik.getRecorderConfig();
        desiredSize = recorderConfig.getResolution();
        videoBitrate = recorderConfig.getVideoBitrate();
        callback = recorderConfig.getCallback();
        fixedUpdateHandler.addListener(progress -> {
            if (callback != null) {
                callback.recordingProgress(progress);
            }
        });
        countDownHandler.addListener(count -> {
            if (callback != null) callback.countdown(count);
            // Capture starts only when the countdown reaches zero, so even with no delay start
            // goes through countDownHandler.
            if (count == 0) startCapturing();
        });
        notificationConfig = syrovik.getScreenRecordServiceNotificationConfig();
        screenDensity = getResources().getDisplayMetrics().densityDpi;
        projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // initNotification must run first, because prepareNotificationDefault changes the
        // RemoteViews it builds.
        initNotification();
        startForeground(NOTIFICATION_ID, prepareNotificationDefault());
    }

    @Override
    protected int getNotificationChannelName() {
        return R.string.notification_channel_screen_recorder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int result = super.onStartCommand(intent, flags, startId);
        // An intent with no action, such as the one from tapping the notification body, skips the
        // switch and changes nothing.
        String action = intent.getAction();
        ZLog.d("onStartCommand:%s", action);
        if (!TextUtils.isEmpty(action)) {
            switch (action) {
                case ACTION_START:
                    start(intent);
                    break;
                case ACTION_STOP:
                    // A plain stop uploads the file only when the config asks to send immediately.
                    stop(false);
                    break;
                case ACTION_SEND:
                    // An active session is stopped with forced sending. Otherwise the last
                    // finished file is uploaded. In both cases the session is closed afterwards,
                    // once the cover shot is chosen when a recording asks for one.
                    closeOnCoverShot = !isStreaming && syrovik.getRecorderConfig().coverShotEnabled();
                    if (isRecording || isStreaming) {
                        stop(true);
                        // A recording still running waits for its stop prompt, whose Send comes
                        // back here; until then nothing is submitted or closed.
                        if (isRecording) break;
                    } else {
                        send(lastRecordedFile);
                    }
                    if (callback != null) callback.manuallySubmitted();
                    if (!closeOnCoverShot) close();
                    break;
                case ACTION_PLAY:
                    // The Play button that sends this is shown only once lastRecordedFile is set.
                    play(lastRecordedFile);
                    break;
                case ACTION_CLOSE:
                    if (isRecording) {
                        // Close stops a running capture without uploading it; close then reports a
                        // cancel unless something was sent or streamed before.
                        stopRecording();
                    } else if (isStreaming) {
                        stopLiveStreaming();
                    }
                    close();
                    break;
                case ACTION_PAUSE:
                    pause();
                    break;
                case ACTION_RESUME:
                    resume();
                    break;
                case ACTION_COVER_SHOT_SELECTED:
                    // Both files come back as Serializable extras; the video uses the same
                    // ARG_PATH key that showCoverSelector sent it under.
                    File coverShot = (File) intent.getSerializableExtra("ARG_COVER_SHOT_PATH");
                    File path = (File) intent.getSerializableExtra("ARG_PATH");
                    createVideo(path, coverShot);
                    if (closeOnCoverShot) close();
                    break;
            }
        }
        return result;
    }

    private void pause() {
        // Not implemented yet.
    }

    private void resume() {
        // Not implemented yet.
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the projection after the base teardown, which also covers the case where
        // stopScreenSharing returned early because no virtual display was made.
        releaseMediaProjection();
    }

    private void start(Intent intent) {
        // The same broadcast ends the stream-creation progress screen in createVideoStream.
        sendBroadcast(new Intent(ACTION_DISMISS));
        // A Stop keeps the display and projection; they go before the new consent's projection.
        stopScreenSharing();
        initMediaProjection(intent);
        // A negative start delay counts as zero: -2 becomes 0, while 5 stays 5.
        startCapturing(syrovik.getRecorderConfig().getStartDelay() < 0 ? 0 : syrovik.getRecorderConfig().getStartDelay());
    }

    private void startCapturing(int delay) {
        // The countdown screen opens only for a positive delay; the handler starts either way,
        // since its zero count triggers capture.
        if (delay > 0) {
            startActivity(new Intent(getApplicationContext(), ScreenRecorderActivity.class)
                    .putExtra("ARG_SHOW_COUNTDOWN ", true)
                    .putExtra("ARG_INITIAL_TIME", delay)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        countDownHandler.start(delay);
    }

    private void startCapturing() {
        if (recorderConfig.isLiveStreaming()) {
            createVideoStream();
        } else {
            prepareMediaRecorderAndStart();
        }
    }

    private void prepareMediaRecorderAndStart() {
        // Order matters: the recorder must be prepared to expose its input surface, the virtual
        // display then mirrors the screen onto it, and only then does recording start. On
        // IOException nothing is marked as recording and the error goes to the callback.
        try {
            prepareMediaRecorder();
            virtualDisplay = createVirtualDisplay(recorder.getSurface());
            recorder.start();
            onRecordingStarted();
        } catch (IOException e) {
            ZLog.e(e);
            if (callback != null) callback.error(e);
        }
    }

    private void prepareLiveStreamerAndStart(String vt, String st) {
        try {
            // The streamer is prepared first so its input surface exists before the virtual
            // display points at it. The URL joins the app token with the vt and st tokens from
            // createVideoStream. Any exception goes to the log and the callback, and isStreaming
            // stays false.
            prepareLiveStreamer();
            String at = syrovik.getAppToken();
            ZLog.d("startStream. at:%s vt:%s st:%s", at, vt, st);
            String url = "rtmp://streaming.example/record/_definst_/applications/" + at + "/videos/" + vt
                    + "/streams/" + st + "/video.mp4";
            virtualDisplay = createVirtualDisplay(liveStreamer.getInputSurface());
            liveStreamer.startStream(url);
            onStreamingStarted();
        } catch (Exception e) {
            ZLog.e(e);
            if (callback != null) callback.error(e);
        }
    }

    private void stop(boolean send) {
        if (isRecording) {
            if (shouldConfirmStop) {
                // Clearing the flag first lets the follow-up stop request from the confirmation
                // screen take the branch below.
                shouldConfirmStop = false;
                startActivity(new Intent(getApplicationContext(), ScreenRecorderActivity.class)
                        .putExtra("ARG_SHOW_STOP_RECORDING_CONFIRMATION", true)
                        .putExtra("ARG_FORCE_SEND", send)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else {
                isRecording = false;
                // stopRecording sets this as well; either way it names the file that createVideo
                // then uploads.
                lastRecordedFile = recorder.getOutputFile();
                stopRecording();
                // Example: with send immediately off, Stop (send false) keeps the file for Play
                // and Send in the notification, while Send (true) uploads it now.
                if (syrovik.getRecorderConfig().shouldSendImmediately() || send) {
                    createVideo(lastRecordedFile);
                }
                reset();
            }
        } else if (isStreaming) {
            // A stream has no confirmation step and no upload; stopping it leads on to bindStream.
            stopLiveStreaming();
        }
    }

    private void reset() {
        // Releases per-recording resources but keeps lastRecordedFile, the display and the
        // projection.
        resetRecorder();
        resetMicChecker();
        fixedUpdateHandler.stop();
        countDownHandler.stop();
    }

    private void startMicChecking() {
        // A new checker is made for each recording, bound to that recording's recorder and to the
        // callback.
        micCheker = new MicChecker(recorder, callback);
        micCheker.start();
    }

    private void resetMicChecker() {
        if (micCheker != null) {
            micCheker.stop();
            micCheker = null;
        }
    }

    private void play(File file) {
        // The player gets the file as a one-element Uri array under ARG_PATH.
        startActivity(new Intent(getApplicationContext(), PlayerActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("ARG_PATH",
                        new Uri[]{Uri.fromFile(file)}));
    }

    private void send(File file) {
        createVideo(file);
    }

    private void close() {
        // Per-recording resources go first, then display and projection, then the foreground state
        // and the service itself; the cancel callback comes last and fires only if nothing was
        // uploaded or streamed while this service ran.
        reset();
        stopScreenSharing();
        stopForeground(true);
        stopSelf();
        if (!recordingActionPerformed && callback != null) {
            callback.canceledByUser();
        }
    }

    private void onStreamingStarted() {
        recordingActionPerformed = true;
        isStreaming = true;
        // Streaming uses the same running layout as recording: Stop and Send shown, Start and Play
        // hidden.
        notificationManager.notify(NOTIFICATION_ID, prepareNotificationRecordingIsRunning());
    }

    private void onStreamingStopped() {
        isStreaming = false;
        notificationManager.notify(NOTIFICATION_ID, prepareNotificationDefault());
        bindStream();
    }

    private void bindStream() {
        // Both tokens are needed; if stream creation never succeeded they are unset and nothing is
        // sent.
        if (TextUtils.isEmpty(vt) || TextUtils.isEmpty(st)) return;
        // The API call runs on the io scheduler and reports back on the main thread; failures go
        // to the callback and the log.
        syrovik.apiRx()
                .streams()
                .bind(vt, st)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> ZLog.d("Stream binded"), error -> {
                    if (callback != null) callback.error(error);
                    ZLog.e(error);
                });
    }

    private void onRecordingStarted() {
        isRecording = true;
        notificationManager.notify(NOTIFICATION_ID, prepareNotificationRecordingIsRunning());
        syrovik.analyticsManager().addRecordStartEvent();
        // Read again at each recording start, so every new recording gets its own confirmation
        // prompt when the config asks for one.
        shouldConfirmStop = syrovik.getRecorderConfig().confirmStopRecording();
        if (callback != null) callback.recordingStarted();
        // Progress updates and mic checking run only while recording; reset stops both.
        fixedUpdateHandler.start();
        startMicChecking();
    }

    private void onRecordingStopped() {
        // lastRecordedFile is expected to be set, which stopRecording does from the recorder just
        // before calling this; the default notification then shows Play.
        isRecording = false;
        notificationManager.notify(NOTIFICATION_ID, prepareNotificationDefault());
        syrovik.analyticsManager().addRecordEndEvent();
        if (callback != null) callback.recordingStopped(lastRecordedFile.getAbsolutePath());
    }

    private void initNotification() {
        // A resource id of 0 in the config means unset and keeps the default text or icon.
        if (notificationConfig != null) {
            if (notificationConfig.getTitleRes() != 0) {
                textResId = notificationConfig.getTitleRes();
            }
            if (notificationConfig.getSmallIconRes() != 0) {
                iconResId = notificationConfig.getSmallIconRes();
            }
        }

        notificationLayout = new RemoteViews(getPackageName(), R.layout.notification_screen_recorder_small);
        // Each button gets its own PendingIntent; they share request code 0 but differ in action,
        // so the system keeps them apart.
        notificationLayout.setOnClickPendingIntent(R.id.iv_close, prepareCloseIntent());
        notificationLayout.setOnClickPendingIntent(R.id.iv_start, prepareStartIntent());
        notificationLayout.setOnClickPendingIntent(R.id.iv_stop, prepareStopIntent());
        notificationLayout.setOnClickPendingIntent(R.id.iv_play, preparePlayIntent());
        notificationLayout.setOnClickPendingIntent(R.id.iv_send, prepareSendIntent());
        notificationLayout.setTextViewText(R.id.tv_notification_title, getString(textResId));
    }

    private void initMediaProjection(Intent intent) {
        // A missing result code reads as 0. The callback is registered at once so a projection
        // stopped by the system reaches this service.
        int resultCode = intent.getIntExtra(ARG_RESULT_CODE, 0);
        Intent resultData = intent.getParcelableExtra(ARG_RESULT_DATA);
        mediaProjection = projectionManager.getMediaProjection(resultCode, resultData);
        mediaProjection.registerCallback(mediaProjectionCallback, null);
    }

    private VirtualDisplay createVirtualDisplay(Surface surface) {
        // AUTO_MIRROR makes the virtual display show the default display's content on the given
        // surface, sized by getActualSize at the real screen density.
        return mediaProjection.createVirtualDisplay(
                TAG,
                getActualSize().getWidth(), getActualSize().getHeight(), screenDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                surface, null, null);
    }

    private void prepareMediaRecorder() throws IOException {
        File outputFolder = ZRecorder.DEFAULT_CACHE_CONFIG.getCacheRoot();
        if (!outputFolder.exists()) {
            //noinspection ResultOfMethodCallIgnored
            outputFolder.mkdirs();
        }
        recorder = new ZRecorder.Builder(ZRecorder.Type.VIDEO)
                .setOnInfoListener((mr, what, extra) -> {
                    // Reaching the recorder's max duration stops it as the Stop button does,
                    // including the confirmation prompt if it is still pending.
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        stop(false);
                    }
                })
                .setOnErrorListener((mr, what, extra) -> {
                    // Recorder errors are only reported; the recording state is not changed here.
                    if (callback != null) {
                        callback.error(new RuntimeException("Media recorder error. What:" + what + " Extra:" + extra));
                    }
                }).setOutputPath(new File(outputFolder, FileUtils.getVideoFileName()).getPath())
                .setVideoSize(getActualSize())
                .setVideoBitrate(getVideoBitrate())
                .setAudioSampleRate(recorderConfig.getAudioSampleRate())
                .setAudioBitrate(recorderConfig.getAudioBitrate())
                .build();
    }

    private void prepareLiveStreamer() {
        // 30 frames per second and the bitrate from getVideoBitrate; audio settings come from the
        // recorder config and the other literals go unchanged to LiveStreamer.Config.
        LiveStreamer.Config config = new LiveStreamer.Config(
                getActualSize().getWidth(), getActualSize().getHeight(),
                30, getVideoBitrate(),
                0, false,
                recorderConfig.getAudioBitrate(), recorderConfig.getAudioSampleRate(),
                false, false);
        // The encoder takes its video from a surface, which createVirtualDisplay then fills.
        liveStreamer = new LiveStreamer(FormatVideoEncoder.SURFACE, callback);
        liveStreamer.configure(config);
        liveStreamer.prepare();
    }

    private void createVideoStream() {
        // The server creates a video and a stream before any capture; a progress screen shows from
        // subscription until the request ends either way, when ACTION_DISMISS is broadcast.
        syrovik.apiRx().videos().createReadyForStreaming(extraArgs)
                .doOnSubscribe(disposable -> startActivity(new Intent(getApplicationContext(), ScreenRecorderActivity.class)
                        .putExtra("ARG_SHOW_STREAM_CREATING_PROGRESS", true)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)))
                .doFinally(() -> sendBroadcast(new Intent(ACTION_DISMISS)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(videoReadyForStreamingModel -> {
                    // Kept in fields so bindStream can use them after the stream stops.
                    vt = videoReadyForStreamingModel.getVideoModel().getToken();
                    st = videoReadyForStreamingModel.getStreamModel().getToken();
                    prepareLiveStreamerAndStart(vt, st);
                }, error -> {
                    if (callback != null) {
                        callback.error(error);
                    }
                    // Failing to create the stream ends the session, and close reports a cancel
                    // since no stream started.
                    close();
                });
    }

    private Size getActualSize() {
        // Example: in landscape this gives 1920 wide by 1080 high, in any other orientation 1080
        // by 1920. It is read at each call, so recorder, display and bitrate follow the
        // orientation at that moment.
        return getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE ? new Size(DISPLAY_HEIGHT,
                DISPLAY_WIDTH) : new Size(DISPLAY_WIDTH, DISPLAY_HEIGHT);
    }

    private void stopScreenSharing() {
        // Without a virtual display nothing is released here; onDestroy still releases the
        // projection.
        if (virtualDisplay == null) {
            return;
        }
        virtualDisplay.release();
        // The display goes first, then the projection that feeds it.
        releaseMediaProjection();
    }

    private void stopLiveStreaming() {
        // Nulled so a later stop finds no streamer; onStreamingStopped runs even when there was
        // none.
        if (liveStreamer != null) {
            liveStreamer.stopStream();
            liveStreamer = null;
        }
        onStreamingStopped();
    }

    private void stopRecording() {
        if (recorder != null) {
            // The file is read before stop, so it is still known after the recorder is reset,
            // released and nulled below.
            lastRecordedFile = recorder.getOutputFile();
            recorder.stop();
            resetRecorder();
        }
        onRecordingStopped();
    }

    private void resetRecorder() {
        if (recorder != null) {
            // Reset and release free the recorder; null marks that no recording is prepared.
            recorder.reset();
            recorder.release();
            recorder = null;
        }
    }

    private void releaseMediaProjection() {
        if (mediaProjection != null) {
            // The callback is removed before stop, so this release does not run
            // mediaProjectionCallback.
            mediaProjection.unregisterCallback(mediaProjectionCallback);
            mediaProjection.stop();
            mediaProjection = null;
        }
    }

    private void createVideo(File path) {
        // With cover shots on, the upload waits until ACTION_COVER_SHOT_SELECTED arrives with the
        // chosen image; otherwise the file is uploaded now with no cover.
        if (syrovik.getRecorderConfig().coverShotEnabled()) {
            showCoverSelector(path);
        } else {
            createVideo(path, null);
        }
    }

    private void createVideo(File path, File coverShot) {
        // Marks the session as acted on so close does not report a cancel; the upload carries the
        // extra args from the config.
        recordingActionPerformed = true;
        syrovik.getUploadingHandler().uploadNow(new RecordingInfo(path, coverShot, extraArgs));
    }

    private void showCoverSelector(File path) {
        // The selection screen gets the video under ARG_PATH, the key that
        // ACTION_COVER_SHOT_SELECTED reads back.
        startActivity(new Intent(getApplicationContext(), ScreenRecorderActivity.class)
                .putExtra("ARG_SHOW_COVER_SHOT_SELECTION_POPUP", true)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("ARG_PATH", path));
    }

    protected int getVideoBitrate() {
        // A configured bitrate of zero or less means automatic: 0 gives
        // SyrovikCameraUtils.getBitrate for the current size, while 4000000 is used as is.
        return videoBitrate <= 0 ? SyrovikCameraUtils.getBitrate(getActualSize()) : videoBitrate;
    }

    private Notification prepareNotificationDefault() {
        // Idle layout: Start shown and Stop hidden; Play appears once a file exists, and Send too
        // unless the config already uploads every recording on stop.
        if (lastRecordedFile != null) {
            notificationLayout.setViewVisibility(R.id.iv_play, View.VISIBLE);
            if (!syrovik.getRecorderConfig().shouldSendImmediately()) {
                notificationLayout.setViewVisibility(R.id.iv_send, View.VISIBLE);
            }
        } else {
            notificationLayout.setViewVisibility(R.id.iv_play, View.GONE);
            notificationLayout.setViewVisibility(R.id.iv_send, View.GONE);
        }
        notificationLayout.setViewVisibility(R.id.iv_start, View.VISIBLE);
        notificationLayout.setViewVisibility(R.id.iv_stop, View.GONE);
        return rebuildNotification();
    }

    private Notification prepareNotificationRecordingIsRunning() {
        // Send stays visible while running because ACTION_SEND stops the active session with
        // forced sending.
        notificationLayout.setViewVisibility(R.id.iv_send, View.VISIBLE);
        notificationLayout.setViewVisibility(R.id.iv_play, View.GONE);
        notificationLayout.setViewVisibility(R.id.iv_start, View.GONE);
        notificationLayout.setViewVisibility(R.id.iv_stop, View.VISIBLE);
        return rebuildNotification();
    }

    private Notification rebuildNotification() {
        // The notification is rebuilt from the shared RemoteViews at each change and posted under
        // the same id, replacing the previous one.
        Notification notification = new NotificationCompat.Builder(this, "syrovik")
                .setSmallIcon(iconResId)
                .setCustomContentView(notificationLayout)
                .setOngoing(true)
                .setContentIntent(PendingIntent.getService(this, 0,
                        new Intent(this, ScreenRecordingService.class), 0))
                .build();
        // Reposting at each state change does not alert the user again.
        notification.flags = Notification.FLAG_ONLY_ALERT_ONCE;
        return notification;
    }

    /**
     * Apart from Start, which opens ScreenRecorderActivity, the button intents send their action
     * back to onStartCommand.
     */
    private PendingIntent preparePlayIntent() {
        Intent intent = new Intent(getApplicationContext(), ScreenRecordingService.class)
                .setAction(ScreenRecordingService.ACTION_PLAY);
        return PendingIntent.getService(getApplicationContext(), 0, intent, 0);
    }

    private PendingIntent prepareCloseIntent() {
        Intent intent = new Intent(getApplicationContext(), ScreenRecordingService.class)
                .setAction(ScreenRecordingService.ACTION_CLOSE);
        return PendingIntent.getService(getApplicationContext(), 0, intent, 0);
    }

    private PendingIntent prepareStartIntent() {
        // A new capture needs the user's consent again, asked as startScreenRecorder asks it.
        Intent intent = new Intent(getApplicationContext(), ScreenRecorderActivity.class)
                .setAction(ScreenRecordingService.ACTION_START)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
    }

    private PendingIntent prepareStopIntent() {
        Intent intent = new Intent(getApplicationContext(), ScreenRecordingService.class)
                .setAction(ScreenRecordingService.ACTION_STOP);
        return PendingIntent.getService(getApplicationContext(), 0, intent, 0);
    }

    private PendingIntent prepareSendIntent() {
        Intent intent = new Intent(getApplicationContext(), ScreenRecordingService.class)
                .setAction(ScreenRecordingService.ACTION_SEND);
        return PendingIntent.getService(getApplicationContext(), 0, intent, 0);
    }

    private PendingIntent preparePauseIntent() {
        Intent intent = new Intent(getApplicationContext(), ScreenRecordingService.class)
                .setAction(ScreenRecordingService.ACTION_PAUSE);
        return PendingIntent.getService(getApplicationContext(), 0, intent, 0);
    }

    private PendingIntent prepareResumeIntent() {
        Intent intent = new Intent(getApplicationContext(), ScreenRecordingService.class)
                .setAction(ScreenRecordingService.ACTION_RESUME);
        return PendingIntent.getService(getApplicationContext(), 0, intent, 0);
    }
}
