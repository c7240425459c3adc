/*
 * Runs a foreground Android service that turns each stage of a recording's upload into
 * notifications, and handles the retry and try-later actions those notifications send back.
 * initService shows a placeholder foreground notification, then registers a callback on the shared
 * uploading handler. Most callback events redraw the notification for their recording, and an
 * empty queue stops the service. Notification ids are kept per recording token in idsMap, and the
 * first recording takes over the placeholder's id. Upload progress goes through a PublishSubject
 * that drops repeated percentages and draws on the main thread.
 */
package com.syrovik.androidsdk.net.uploading.impl;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.syrovik.androidsdk.BaseForegroundService;
import com.syrovik.androidsdk.R;
import com.syrovik.androidsdk.Syrovik;
import com.syrovik.androidsdk.db.impl.room.models.RecordingInfo;
import com.syrovik.androidsdk.log.ZLog;
import com.syrovik.androidsdk.net.uploading.IUploadingHandler;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.HashMap;
import java.util.Map;

/**
 * Service for uploading recordings
 */

public class UploadingService extends BaseForegroundService {

    /**
     * Actions sent back to this service by the two buttons of an error notification;
     * onStartCommand routes them to the uploading handler.
     */
    public static final String ACTION_TRY_LATER = "com.syrovik.intent.action.TRY_LATER";
    public static final String ACTION_RETRY = "com.syrovik.intent.action.RETRY";
    /**
     * idsMap key for the placeholder foreground notification, also used when a recording has no
     * token.
     */
    private static final String DEFAULT_NOTIFICATION_ID_KEY = "DEFAULT_NOTIFICATION_ID_KEY";
    /**
     * Content text for upload progress, filled as percentage then 100, e.g. "25/100".
     */
    private static final String PROGRESS_PATTERN = "%s/%s";

    private IUploadingHandler uploadingHandler;
    /**
     * Notification id per recording token, read and written only through getIdForNotification.
     */
    private Map<String, Integer> idsMap;
    /**
     * Replaced by a new subject at each uploadingStarted, so showProgressNotification needs an
     * upload to have started first or it has no subject to push to.
     */
    private PublishSubject<ProgressModel> progressSubject;
    /**
     * Broadcast each time a RUN_FOREGROUND start reaches onStartCommand.
     */
    public static final String ACTION_SERVICE_STARTED = "com.syrovik.intent.action.SERVICE_STARTED";

    /**
     * Starts the service with the RUN_FOREGROUND action through the application context. On API 26
     * and up it uses startForegroundService, which requires the startForeground call made in
     * showDefaultNotification.
     */
    public static void runForeground(Context context) {
        context = context.getApplicationContext();
        Intent serviceIntent = new Intent(context, UploadingService.class)
                .setAction("com.syrovik.intent.action.RUN_FOREGROUND");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }

    }

    @Override
    protected void initService() {
        super.initService();
        // Created before showDefaultNotification because getIdForNotification reads and writes it.
        idsMap = new HashMap<>();
        showDefaultNotification();
        uploadingHandler = Syrovik.getInstance(getApplicationContext()).getUploadingHandler();


        // Each event draws one notification per recording, except verified, which leaves the
        // previous notification in place.
        IUploadingHandler.Callback callback = new IUploadingHandler.Callback() {
            @Override
            public void onEmptyQueue() {
                ZLog.d("onEmptyQueue");
                // Unregisters before stopping so the handler no longer calls into a stopped
                // service.
                uploadingHandler.removeUploadingCallback(this);

                // Detaching, or passing false before API 24, keeps the last notification on screen
                // after the service leaves the foreground and stops.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    stopForeground(STOP_FOREGROUND_DETACH);
                } else {
                    stopForeground(false);
                }
                stopSelf();
            }

            @Override
            public void uploaded(RecordingInfo recordingInfo) {
                showProcessingNotification(recordingInfo, getString(R.string.verifying));
            }

            @Override
            public void uploadingStarted(RecordingInfo recordingInfo) {
                // A fresh subject starts distinct() empty, so each upload gets its own run of
                // percentages from 0.
                initProgressPublishSubject();
                showProgressNotification(recordingInfo, 0, true);
            }

            @Override
            public void uploadProgress(RecordingInfo recordingInfo, long currentProgress, long maxProgress) {
                // Ratio as a rounded percentage; e.g. 512 of 2048 gives 0.25 * 100 = 25.
                int percentage = Math.round(currentProgress / (float) maxProgress * 100f);
                showProgressNotification(recordingInfo, percentage, false);
            }

            @Override
            public void verified(RecordingInfo recordingInfo) {

            }

            @Override
            public void processing(RecordingInfo recordingInfo) {
                showProcessingNotification(recordingInfo, getString(R.string.processing));
            }

            @Override
            public void processed(RecordingInfo recordingInfo) {
                showRecordingSuccessfullyProcessedNotification(recordingInfo);
            }

            @Override
            public void error(RecordingInfo recordingInfo, Throwable exc) {
                showErrorNotification(recordingInfo);
            }
        };
        uploadingHandler.addUploadingCallback(callback);
    }

    @Override
    protected int getNotificationChannelName() {
        return R.string.notification_channel_uploader;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The base class handles the start first; the action handling below only adds to it.
        int result = super.onStartCommand(intent, flags, startId);

        if (intent != null && intent.getAction() != null) {
            ZLog.d("OnStartCommand:%s", intent.getAction());
            RecordingInfo recordingInfo = null;
            // Only intents from the error notification's buttons carry a RecordingInfo; without
            // one, retry and try-later do nothing.
            if (intent.getSerializableExtra("ARG_DATA") instanceof RecordingInfo) {
                recordingInfo = (RecordingInfo) intent.getSerializableExtra("ARG_DATA");
                // Either action of a recording's error notification takes that notification away.
                notificationManager.cancel(intent.getIntExtra("ARG_NOTIFICATION_ID", 0));
            }
            switch (intent.getAction()) {
                case "com.syrovik.intent.action.RUN_FOREGROUND":
                    sendBroadcast(new Intent(ACTION_SERVICE_STARTED));
                    break;
                case ACTION_RETRY:
                    if (recordingInfo != null) {
                        // An uploaded recording only needs its status checked again; otherwise the
                        // upload itself starts over.
                        if (recordingInfo.isUploaded()) {
                            uploadingHandler.checkStatusNow(recordingInfo);
                        } else {
                            uploadingHandler.uploadNow(recordingInfo);
                        }
                    }
                    break;
                case ACTION_TRY_LATER:
                    if (recordingInfo != null) {
                        uploadingHandler.schedule(recordingInfo);
                    }
                    break;
                default:
                    break;
            }
        }

        return result;
    }

    /**
     * Posted under the default key, so the first recording's notification takes over this same id
     * and replaces it in place.
     */
    private void showDefaultNotification() {
        Notification notification = new NotificationCompat.Builder(this, "syrovik")
                .setContentTitle(getString(R.string.preparing_for_upload))
                .setSmallIcon(R.drawable.ic_syrovik)
                .setOngoing(true)
                .setProgress(0, 0, true)
                .build();
        notification.flags = Notification.FLAG_ONLY_ALERT_ONCE;
        startForeground(getIdForNotification(DEFAULT_NOTIFICATION_ID_KEY), notification);
    }

    /**
     * Pushes to the subject instead of notifying directly; the subscriber set up in
     * initProgressPublishSubject builds the notification.
     */
    private void showProgressNotification(RecordingInfo recordingInfo, int progress, boolean indetermitate) {
        progressSubject.onNext(new ProgressModel(progress, recordingInfo, indetermitate));
    }

    /**
     * Ongoing indeterminate notification for the verifying and processing stages, posted under the
     * recording's id so it replaces that recording's progress notification.
     */
    private void showProcessingNotification(RecordingInfo recordingInfo, String text) {
        Notification notification = new NotificationCompat.Builder(this, "syrovik")
                .setContentTitle(String.format(getString(R.string.uploading), recordingInfo.getRecording().getName()))
                .setSmallIcon(R.drawable.ic_syrovik)
                .setOngoing(true)
                .setProgress(0, 0, true)
                .setContentText(text)
                .build();
        notification.flags = Notification.FLAG_ONLY_ALERT_ONCE;

        notificationManager.notify(getIdForNotification(recordingInfo.getToken()), notification);
    }

    /**
     * Final notification for the recording; it is not ongoing.
     */
    private void showRecordingSuccessfullyProcessedNotification(RecordingInfo recordingInfo) {
        Notification notification = new NotificationCompat.Builder(this, "syrovik")
                .setContentTitle(String.format(getString(R.string.recording_name_prefix), recordingInfo.getRecording().getName()))
                .setSmallIcon(R.drawable.ic_syrovik)
                .setContentText(getString(R.string.processed))
                .build();
        notification.flags = Notification.FLAG_ONLY_ALERT_ONCE;


        notificationManager.notify(getIdForNotification(recordingInfo.getToken()), notification);
        // Forgetting the token leaves this notification on screen, while any later notification
        // for that token gets a new id instead of overwriting it.
        idsMap.remove(recordingInfo.getToken());
    }

    /**
     * Error notification with retry and try-later buttons; its id rides along in both intents so
     * onStartCommand can cancel it.
     */
    private void showErrorNotification(RecordingInfo recordingInfo) {
        int id = getIdForNotification(recordingInfo.getToken());
        Notification notification = new NotificationCompat.Builder(this, "syrovik")
                .setContentTitle(String.format(getString(R.string.uploading), recordingInfo.getRecording().getName()))
                .setTicker(getString(R.string.error_occurred))
                .setSmallIcon(R.drawable.ic_syrovik)
                .addAction(R.drawable.ic_restart, getString(R.string.retry), preparePendingIntentForError(ACTION_RETRY, recordingInfo, id))
                .addAction(R.drawable.ic_later, getString(R.string.try_later), preparePendingIntentForError(ACTION_TRY_LATER, recordingInfo, id))
                .build();
        notification.flags = Notification.FLAG_ONLY_ALERT_ONCE;

        notificationManager.notify(id, notification);
    }

    private PendingIntent preparePendingIntentForError(String action, RecordingInfo recordingInfo, int notificationId) {
        // The retry and later intents differ by action, and each recording has its own request
        // code, its id, so every recording's PendingIntents carry its own extras. ONE_SHOT lets
        // each be sent once.
        Intent intent = new Intent(this, UploadingService.class)
                .setAction(action)
                .putExtra("ARG_DATA", recordingInfo)
                .putExtra("ARG_NOTIFICATION_ID", notificationId);
        return PendingIntent.getService(this, recordingInfo.getId(), intent, PendingIntent.FLAG_ONE_SHOT);
    }

    /**
     * Subscribes once per new subject. distinct() compares ProgressModel by progress alone, so a
     * percentage already drawn for this upload is skipped; e.g. 25, 25, 26 draws twice.
     * Notifications are built and posted on the main thread.
     */
    private void initProgressPublishSubject() {
        progressSubject = PublishSubject.create();
        progressSubject.distinct()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(progress -> {
                    Notification notification = new NotificationCompat.Builder(this, "syrovik")
                            .setContentTitle(String.format(getString(R.string.uploading), progress.info.getRecording().getName()))
                            .setContentText(String.format(PROGRESS_PATTERN, progress.progress, 100))
                            .setSmallIcon(R.drawable.ic_syrovik)
                            .setOngoing(true)
                            .setProgress(100, progress.progress, progress.indeterminate)
                            .build();
                    notification.flags = Notification.FLAG_ONLY_ALERT_ONCE;

                    notificationManager.notify(getIdForNotification(progress.info.getToken()), notification);
                }, ZLog::e);
    }

    /**
     * Returns a stable id for a token, creating one when needed, and a null token uses the default
     * key. A new token first takes the placeholder's id, and later tokens draw from the shared
     * counter: if the placeholder got 7, recording A takes 7, recording B gets the next counter
     * value, and A keeps 7 on later calls.
     */
    private int getIdForNotification(String token) {
        token = token != null ? token : DEFAULT_NOTIFICATION_ID_KEY;
        Integer currentId = idsMap.get(token);
        if (currentId == null) {
            if (idsMap.containsKey(DEFAULT_NOTIFICATION_ID_KEY)) {
                currentId = idsMap.remove(DEFAULT_NOTIFICATION_ID_KEY);
            } else {
                currentId = NOTIFICATION_ID_COUNTER.incrementAndGet();
            }
        }
        idsMap.put(token, currentId);
        return currentId;
    }

    /**
     * Value passed through progressSubject; equality and hash use only progress, which is what
     * distinct() keys on.
     */
    private static class ProgressModel {
        int progress;
        boolean indeterminate;
        RecordingInfo info;

        ProgressModel(int progress, RecordingInfo info, boolean indeterminate) {
            this.progress = progress;
            this.info = info;
            this.indeterminate = indeterminate;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ProgressModel that = (ProgressModel) o;
            return progress == that.progress;
        }

        @Override
        public int hashCode() {
            return progress;
        }
    }
}
