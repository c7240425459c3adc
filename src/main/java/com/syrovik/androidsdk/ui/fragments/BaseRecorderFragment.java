package com.syrovik.androidsdk.ui.fragments;

import android.media.MediaRecorder;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.syrovik.androidsdk.callbacks.IRecorderCallback;
import com.syrovik.androidsdk.db.impl.room.models.RecordingInfo;
import com.syrovik.androidsdk.recorder.CountDownHandler;
import com.syrovik.androidsdk.recorder.FixedUpdateHandler;
import com.syrovik.androidsdk.recorder.MicChecker;
import com.syrovik.androidsdk.recorder.RecorderConfig;

import java.io.File;
import java.util.HashMap;

/**
 * Base of the recorders: the recorder config, the countdown before recording, the elapsed time
 * and microphone level while recording, and handing the result to the upload queue. Subclasses
 * say how recording starts and stops; this class tells the callback and the analytics.
 */
public abstract class BaseRecorderFragment extends BaseActionFragment<IRecorderCallback> {

    public static final String TAG = BaseRecorderFragment.class.getSimpleName();

    protected RecorderConfig config;
    protected int startDelay;
    protected long maxDuration;
    protected boolean sendImmediately;
    protected HashMap<String, String> extraArgs;
    protected File recordedFile;
    /**
     * Duration of the recording being played, in milliseconds.
     */
    protected long actualDuration;
    protected boolean uploadingStarted;

    private final CountDownHandler countDownHandler = new CountDownHandler();
    private final FixedUpdateHandler fixedUpdateHandler = new FixedUpdateHandler();
    private MicChecker micChecker;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        countDownHandler.addListener(count -> {
            if (callback != null) callback.countdown(count);
            if (count == 0) startRecording();
        });
        fixedUpdateHandler.addListener(pos -> fixedUpdate(pos, maxDuration));
    }

    @Override
    protected void loadConfigs() {
        super.loadConfigs();
        config = syrovik.getRecorderConfig();
        callback = config.getCallback();
        startDelay = config.getStartDelay();
        maxDuration = config.getMaxDuration();
        sendImmediately = config.shouldSendImmediately();
        extraArgs = config.getExtraArgs();
    }

    protected abstract boolean isRecording();

    protected abstract MediaRecorder getRecorder();

    /**
     * The recorder is ready; with autostart set, recording starts after the start delay.
     */
    protected void readyToRecord() {
        if (callback != null) callback.readyToRecord();
        if (config.shouldAutostart()) startRecording(startDelay);
    }

    /**
     * Counts the delay down, in seconds, then calls startRecording().
     */
    protected void startRecording(int delay) {
        countDownHandler.start(delay);
    }

    /**
     * True when recording may start now: the permissions are granted and nothing is recording.
     * Subclasses start their recorder after this.
     */
    protected boolean startRecording() {
        return isPermissionsGranted() && !isRecording();
    }

    protected void stopRecording() {
        if (getRecorder() != null) getRecorder().stop();
        recordingStopped();
    }

    /**
     * Shows the controls of a running recording.
     */
    protected void started() {
    }

    protected void recordingStarted() {
        started();
        analyticsManager.addRecordStartEvent();
        if (callback != null) callback.recordingStarted();
        fixedUpdateHandler.start();
        micChecker = new MicChecker(getRecorder(), callback);
        micChecker.start();
    }

    protected void recordingStopped() {
        stopTimers();
        analyticsManager.addRecordEndEvent();
        if (callback != null) callback.recordingStopped(recordedFile == null ? null : recordedFile.getAbsolutePath());
    }

    protected void recordingError(Throwable error) {
        if (callback != null) callback.error(error);
        reset();
    }

    /**
     * Called every few milliseconds while recording with the elapsed and the maximum time.
     */
    protected void fixedUpdate(long pos, long duration) {
        if (callback != null) callback.recordingProgress(pos);
    }

    protected void reset() {
        countDownHandler.stop();
        stopTimers();
    }

    /**
     * Queues the recording, with its cover shot if one was chosen, for upload.
     */
    protected void startUploading(File videoRecordFile, File snapshot) {
        uploadingStarted = true;
        analyticsManager.addUploadingStartEvent();
        syrovik.getUploadingHandler().uploadNow(new RecordingInfo(videoRecordFile, snapshot, extraArgs));
    }

    private void stopTimers() {
        fixedUpdateHandler.stop();
        if (micChecker != null) {
            micChecker.stop();
            micChecker = null;
        }
    }
}
