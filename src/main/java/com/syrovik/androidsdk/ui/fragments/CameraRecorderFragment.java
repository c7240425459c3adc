/*
 * Runs a camera screen that either takes still pictures or records video, which goes to a local
 * file or to a live stream depending on the config. initViews sets up the CameraView and registers
 * callbacks that send camera events back into started, recordingStopped, reset and onPictureTaken,
 * and those methods show or hide the start/stop, play, send-and-close and switch-camera views. A
 * click on start/stop goes through onClick, may pass through a confirmation dialog built by
 * confirmStop, and then reaches startRecording or onStopClicked. For live streaming,
 * startStreaming first fetches a video token and a stream token over the network, then starts the
 * camera stream and an optional countdown that ends it; stopStreaming binds the two tokens
 * afterward. The isPaused flag is set in onPause and cleared in onResume, and it stops
 * recordingStopped from uploading or closing the activity while the screen is paused.
 */
package com.syrovik.androidsdk.ui.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.res.TypedArray;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.syrovik.androidsdk.R;
import com.syrovik.androidsdk.StopRecordingConfirmationDialogConfig;
import com.syrovik.androidsdk.Syrovik;
import com.syrovik.androidsdk.callbacks.RecorderCallback;
import com.syrovik.androidsdk.log.ZLog;
import com.syrovik.androidsdk.net.models.VideoReadyForStreamingModel;
import com.syrovik.androidsdk.recorder.CountDownHandler;
import com.syrovik.androidsdk.recorder.ZRecorder;
import com.syrovik.androidsdk.utils.FileUtils;
import com.syrovik.androidsdk.widgets.FlashLightButton;
import com.syrovik.androidsdk.widgets.cameraview.CameraView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;

/**
 * The fragment is its own click listener for start/stop, play and send-and-close, and onClick
 * tells them apart by view id.
 */
public class CameraRecorderFragment extends BaseCameraRecorderFragment implements View.OnClickListener {

    private View vgRecorder;
    private View vgRecorderControls;
    private View preparingStreamProgress;
    private ImageView ivPreview;
    /**
     * This is created by launchStopStreamCountdown and stays null when the max duration is 0 or
     * less, which is why stopStreaming checks it before stopping it.
     */
    private CountDownHandler stopStreamCountdown;
    /**
     * This holds the pending token request from startStreaming, and onDestroy disposes it.
     */
    private Disposable streamCreation;

    /**
     * This is true from onPause until onResume; recordingStopped reads it to skip uploading and
     * finishing while paused.
     */
    private boolean isPaused;

    @Override
    protected void initViews() {
        super.initViews();
        preparingStreamProgress = root.findViewById(R.id.ll_preparing_stream_progress);
        ivPreview = root.findViewById(R.id.iv_preview);

        tvTimeStatus = root.findViewById(R.id.tv_time_status);
        vStartStop = root.findViewById(R.id.v_start_stop);
        // This needs vStartStop to be assigned first; it registers this fragment as the listener
        // and enables the button.
        setBtnStartListener();
        // The flash toggle is looked up only in image-only mode, where getLayoutId picks the
        // image-capture layout.
        if (imageOnlyMode) {
            FlashLightButton flbFlashMode = root.findViewById(R.id.btn_flash_mode);
            flbFlashMode.setOnStateChangeListener((v, state) -> cvCamera.setFlash(state));
        }
        vPlay = root.findViewById(R.id.v_play);
        if (null != vPlay) {
            vPlay.setOnClickListener(this);
        }
        vSendAndClose = root.findViewById(R.id.v_send_and_close);
        if (null != vSendAndClose) {
            vSendAndClose.setOnClickListener(this);
        }
        vSwitchCamera = root.findViewById(R.id.v_switch_camera);
        if (null != vSwitchCamera) {
            // With switching disabled the button is hidden and gets no listener, and reset leaves
            // it hidden too.
            if (disableCameraSwitching) {
                vSwitchCamera.setVisibility(View.INVISIBLE);
            } else {
                vSwitchCamera.setOnCheckedChangeListener((v, c) -> switchCamera());
            }
        }

        vgRecorder = root.findViewById(R.id.vg_recorder);
        vgRecorderControls = root.findViewById(R.id.vg_recorder_controls);

        cvCamera = root.findViewById(R.id.cv);
        // All capture settings are copied from config into the view; the initial facing comes from
        // selectedCameraFacing, and switchCamera later flips it.
        cvCamera.setResolution(config.getResolution());
        cvCamera.setVideoBitrate(config.getVideoBitrate());
        cvCamera.setAudioBitrate(config.getAudioBitrate());
        cvCamera.setAudioSampleRate(config.getAudioSampleRate());
        cvCamera.setQuality(quality);
        cvCamera.setFacing(selectedCameraFacing);
        // The screen becomes ready to record only once the camera reports that it has opened.
        cvCamera.setCameraCallback(new CameraView.CameraCallback() {
            @Override
            public void cameraOpened() {
                super.cameraOpened();
                readyToRecord();

            }
        });
        // Camera events are mapped onto this fragment: recordingStarted, recordingStopped and
        // streamingStarted update the controls, errors go to recordingError, and streamingStopped
        // resets the UI before it notifies the external callback.
        cvCamera.setRecorderCallback(new RecorderCallback() {
            @Override
            public void recordingStarted() {
                super.recordingStarted();
                CameraRecorderFragment.this.recordingStarted();
            }

            @Override
            public void error(Throwable error) {
                super.error(error);
                CameraRecorderFragment.this.recordingError(error);
            }

            @Override
            public void recordingStopped(String videoToken) {
                super.recordingStopped(videoToken);
                CameraRecorderFragment.this.recordingStopped();
            }

            @Override
            public void streamingStarted() {
                super.streamingStarted();
                CameraRecorderFragment.this.started();
            }

            @Override
            public void streamingStopped() {
                super.streamingStopped();
                CameraRecorderFragment.this.reset();
                if (null != callback) callback.streamingStopped();
            }

            // Picture results go only to this fragment's onPictureTaken, which shows a preview and
            // then forwards the path.
            @Override
            public void onPictureTaken(String path) {
                CameraRecorderFragment.this.onPictureTaken(path);
            }
        });

        if (config.showFaceOutline()) {
            ImageView ivFaceOutline = root.findViewById(R.id.iv_face_outline);
            ivFaceOutline.setImageResource(config.getFaceOutlineDrawable());
            ivFaceOutline.setVisibility(View.VISIBLE);
            // The outline is brought to the front so it is drawn over the camera preview.
            ivFaceOutline.bringToFront();
        }
        // This must run after vgRecorderControls is assigned above, because applyTheme may hide
        // it.
        applyTheme();

        analyticsManager.addEmbeddingRecorderLoadedEvent();
    }

    @Override
    protected int getLayoutId() {
        // Image-only mode uses a separate layout, which is the one holding the flash button used
        // above.
        return imageOnlyMode ? R.layout.fragment_camera_image_capture : R.layout.fragment_camera_recorder;
    }

    @Override
    protected MediaRecorder getRecorder() {
        return cvCamera.getRecorder();
    }

    @Override
    protected void started() {
        super.started();
        // While a stream is live the button shows the stop icon, play and camera switching are
        // hidden, and send-and-close stays visible.
        switchRecordStartIcon(true);
        if (null != vPlay) {
            vPlay.setVisibility(View.INVISIBLE);
        }
        if (null != vPlay) {
            vPlay.setVisibility(View.INVISIBLE);
        }
        if (null != vSwitchCamera) {
            vSwitchCamera.setVisibility(View.INVISIBLE);
        }
        if (null != vSendAndClose) {
            vSendAndClose.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.v_start_stop) {
            if (imageOnlyMode) {
                cvCamera.takePicture();
            } else {
                // When nothing is recording or streaming, the click starts a recording after
                // startDelay.
                if (!isRecording()
                        && !isStreaming()) {
                    startRecording(startDelay);
                } else if (confirmStop(() -> {
                    if (isRecording() || isStreaming()) {
                        onStopClicked();
                    }
                })) {
                    onStopClicked();
                }
            }
        } else if (id == R.id.v_play) {
            play();
        } else if (id == R.id.v_send_and_close) {
            // This uses the same confirm-or-run-now pattern as stopping; the dialog path calls
            // onSendAndCloseClicked through the lambda instead.
            if (confirmStop(() -> onSendAndCloseClicked())) {
                onSendAndCloseClicked();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isPaused = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A stream still being created when the screen closes is never started.
        if (null != streamCreation) streamCreation.dispose();
    }

    @Override
    protected String[] getNeededPermissionsList() {
        // Camera and storage permissions are always requested, and audio is added only for video.
        // For example, image-only mode asks for 2 permissions and video mode asks for 3.
        return new ArrayList<String>() {{
            add(Manifest.permission.CAMERA);
            add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (!imageOnlyMode) {
                add(Manifest.permission.RECORD_AUDIO);
            }
        }}.toArray(new String[0]);
    }

    @Override
    protected void onPermissionsGranted() {
        super.onPermissionsGranted();

        // Image-only mode captures no audio, so the microphone check and its callbacks are
        // skipped.
        if (!imageOnlyMode) {
            if (hasMicrophone()) {
                if (null != callback) {
                    callback.hasMicrophone();
                }
            } else {
                if (null != callback) {
                    callback.noMicrophone();
                }

            }
        }
        // The camera preview starts only when a camera exists; otherwise the callback receives
        // noCamera and cvCamera is never started.
        if (hasCamera()) {
            if (null != callback) {
                callback.hasCamera();
            }
            cvCamera.start();
        } else {
            if (null != callback) {
                callback.noCamera();
            }
        }
    }

    @Override
    protected int getRationaleMessageId() {
        return imageOnlyMode ? R.string.image_permission_rationale : R.string.camera_permission_rationale;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (null != vStartStop && (isRecording() || isStreaming())) {
            removeBtnStartListener();
            vStartStop.performClick();
            setBtnStartListener();
        }

        // The flag is set before the camera stops, so any recordingStopped that follows treats the
        // screen as paused.
        isPaused = true;
        cvCamera.stop();
    }

    @Override
    public void sendAndClose() {
        // There are three cases. While recording, justSend makes recordingStopped upload the file,
        // and the activity finishes. While streaming, the stream is stopped and bound, and the
        // activity finishes. When idle, the already recorded file is uploaded unless an upload has
        // started.
        if (isRecording()) {
            // recordingStopped reads this flag to upload straight away without going through the
            // cover-shot choice.
            justSend = true;
            cvCamera.stopRecording();
            activity.finish();
        } else if (isStreaming()) {
            stopStreaming();
            activity.finish();
        } else {
            if (!uploadingStarted) {
                if (showCoverShotSelectedPopup) {
                    // The cover-shot path resets the controls and leaves the activity open, unlike
                    // the skip path below.
                    showCoverShotSelectionDialog(recordedFile, true);
                    reset();
                } else {
                    Syrovik.getInstance(getContext()).analyticsManager().addCoverSkipEvent();
                    startUploading(recordedFile, null);
                    activity.finish();
                }
            }
        }
    }

    @Override
    protected void reset() {
        super.reset();
        // An open stop confirmation is hidden so it cannot run its action after the controls
        // reset.
        if (null != stopRecordingConfirmationDialog) stopRecordingConfirmationDialog.hide();
        if (null != vSendAndClose) {
            vSendAndClose.setVisibility(View.INVISIBLE);
        }
        if (null != vPlay) {
            vPlay.setVisibility(View.INVISIBLE);
        }
        if (!disableCameraSwitching) {
            if (null != vSwitchCamera) {
                vSwitchCamera.setVisibility(View.VISIBLE);
            }
        }
        // The listener is re-attached and the button re-enabled, which also undoes a pending
        // temporaryDisableStartStopBtn.
        removeBtnStartListener();
        switchRecordStartIcon(false);
        setBtnStartListener();
    }

    @Override
    public void stopCameraPreview() {
        // This does nothing when the fragment is detached from its activity.
        if (getActivity() == null) return;

        ZLog.d("stopCameraPreview()");
        if (null != cvCamera) {
            cvCamera.setVisibility(View.GONE);
        }
        if (null != vgRecorder) {
            vgRecorder.setBackgroundColor(colorForStoppedCameraOverlay);
            vgRecorder.setBackgroundResource(drawableForStoppedCameraOverlay);
        }
    }

    @Override
    public void startCameraPreview() {
        if (getActivity() == null) return;

        ZLog.d("startCameraPreview()");
        if (null != cvCamera) {
            cvCamera.setVisibility(View.VISIBLE);
        }
        if (null != vgRecorder) {
            vgRecorder.setBackgroundColor(colorForStoppedCameraOverlayDefault);
        }
    }

    @Override
    protected boolean startRecording() {
        // If the base check fails, nothing starts and the method returns false.
        if (super.startRecording()) {
            startCameraPreview();
            if (config.isLiveStreaming()) {
                startStreaming();
                // This returns true before the tokens arrive, because the stream starts
                // asynchronously in startStreaming.
                return true;
            } else {
                // Cached files are deleted one at a time while the cache is full. If the cache is
                // not full the loop never runs and deleteLastRes stays true. If a delete fails the
                // loop stops and the error branch reports no free space.
                File cacheRoot = ZRecorder.DEFAULT_CACHE_CONFIG.getCacheRoot();
                boolean deleteLastRes = true;
                while (FileUtils.isCacheFilled(cacheRoot) && deleteLastRes) {
                    deleteLastRes = FileUtils.deleteLastFile(cacheRoot);
                }
                if (deleteLastRes) {
                    // Each recording gets a new file in defaultPath, and later play and upload
                    // steps read it back through recordedFile.
                    recordedFile = new File(defaultPath, FileUtils.getVideoFileName());
                    cvCamera.startRecording(recordedFile.getPath(), (int) maxDuration);
                    return true;
                } else {
                    if (null != callback) {
                        callback.error(new Exception("Can't start recording: no free space."));
                    }
                }
            }
        }
        return false;
    }

    private void showPreparingStreamProgress() {
        preparingStreamProgress.setVisibility(View.VISIBLE);
    }

    private void hidePreparingStreamProgress() {
        preparingStreamProgress.setVisibility(View.GONE);

    }

    private void launchStopStreamCountdown() {
        // Integer seconds: a max duration of 90000 ms gives 90. A value between 1 and 999 ms gives
        // 0. A value of 0 or less starts no countdown. stopStreaming ends it with its stream.
        if (config.getMaxDuration() > 0) {
            // The handler is kept in a field so that stopStreaming can end it before it reaches
            // zero.
            CountDownHandler handler = stopStreamCountdown = new CountDownHandler();
            handler.addListener(time -> {
                // The listener receives the seconds remaining and stops the stream only when the
                // count reaches 0.
                if (time == 0) {
                    stopStreaming();
                }
            });
            handler.start((int) config.getMaxDuration() / 1000);
        }
    }

    private void startStreaming() {
        showPreparingStreamProgress();
        // Streaming needs tokens from the server first; the request runs on an io thread and its
        // result is handled on the main thread, where the views are touched.
        streamCreation = syrovik.apiRx().videos().createReadyForStreaming(extraArgs)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((VideoReadyForStreamingModel model) -> {
                    // Both tokens are kept in fields because stopStreaming binds them after the
                    // stream ends.
                    videoToken = model.getVideoModel().getToken();
                    streamToken = model.getStreamModel().getToken();
                    cvCamera.startStream(
                            syrovik.getAppToken()
                            , videoToken
                            , streamToken
                    );
                    ZLog.d("Streaming to:%s %s", videoToken, streamToken);
                    hidePreparingStreamProgress();
                    // The countdown starts only once the stream has actually started, so the wait
                    // for tokens does not count toward the max duration.
                    launchStopStreamCountdown();
                    if (null != callback) {
                        callback.streamingStarted();
                    }

                }, e -> {
                    // On failure the progress view is hidden and no stream is started; the error
                    // goes to the callback.
                    hidePreparingStreamProgress();
                    if (null != callback) {
                        callback.error(e);
                    }
                    ZLog.e(e);
                });
    }

    private void stopStreaming() {
        // The countdown is stopped first so that it cannot call stopStreaming again after a manual
        // stop.
        if (stopStreamCountdown != null) stopStreamCountdown.stop();
        cvCamera.stopStream();

        // Binding the video to the stream happens after the camera stream stops; only failures
        // reach the callback.
        syrovik.apiRx().streams().bind(videoToken, streamToken)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                            ZLog.d("Stream binded");
                        }
                        , e -> {
                            if (null != callback) {
                                callback.error(e);
                            }
                            ZLog.e(e);
                        }
                );

    }

    protected void applyTheme() {
        if (getActivity() != null && getActivity().getTheme() != null) {
            // The hideRecorderControls theme attribute defaults to false when the theme does not
            // set it.
            TypedArray ta = getActivity().getTheme().obtainStyledAttributes(
                    new int[]{R.attr.hideRecorderControls});
            boolean hideRecorderControls = ta.getBoolean(0, false);
            if (hideRecorderControls) vgRecorderControls.setVisibility(View.INVISIBLE);
            ta.recycle();
        }
        // Either the theme attribute or the config style can hide the controls; neither one can
        // show them again.
        if (config.getStyle() != null && config.getStyle().isHideControls()) {
            vgRecorderControls.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void recordingStopped() {
        super.recordingStopped();

        // Clearing this flag lets sendAndClose upload the new recording from its idle branch.
        uploadingStarted = false;
        if (null != vPlay) {
            vPlay.setVisibility(View.VISIBLE);
        }
        if (null != vSendAndClose) {
            vSendAndClose.setVisibility(View.VISIBLE);
        }
        // Example: if the user pressed send and close while recording, justSend is true and the
        // file uploads. If sendImmediately is true and the cover popup is off, the file uploads
        // and the activity finishes. With neither flag set, play and send-and-close are simply
        // shown.
        if (!isPaused) {
            if (justSend) {
                startUploading(recordedFile, null);
            } else {
                if (sendImmediately) {
                    if (showCoverShotSelectedPopup) {
                        showCoverShotSelectionDialog(recordedFile, true);
                    } else {
                        Syrovik.getInstance(getContext()).analyticsManager().addCoverSkipEvent();
                        startUploading(recordedFile, null);
                        getActivity().finish();
                    }
                }
            }
        }
    }

    private void onPictureTaken(String path) {
        // The preview fades in from 10% to full opacity over 150 ms as a visual cue that a shot
        // was taken.
        AlphaAnimation fadeIn = new AlphaAnimation(0.1f, 1.0f);
        fadeIn.setDuration(150);
        cvCamera.startAnimation(fadeIn);
        // Glide loads the captured file into the preview thumbnail.
        Glide.with(getContext()).load(path).into(ivPreview);

        if (null != callback) {
            callback.onPictureTaken(path);
        }
    }

    private void onSendAndCloseClicked() {
        if (null != vStartStop && isRecording()) {
            removeBtnStartListener();
            vStartStop.performClick();
            setBtnStartListener();
        }
        // The callback hears of the manual submission before sendAndClose decides between the
        // recording, streaming and idle cases.
        if (null != callback) {
            callback.manuallySubmitted();
        }
        sendAndClose();
    }

    private void onStopClicked() {
        // The streaming state is read from the camera view. Stopping a recording disables the
        // button for 1.5 s so that repeated taps do not reach stopRecording again at once.
        if (cvCamera.isStreaming()) {
            stopStreaming();
        } else {
            temporaryDisableStartStopBtn();
            cvCamera.stopRecording();
        }
    }

    private void play() {
        FragmentManager fm = getFragmentManager();
        // A player is added only when no VideoPlayerFragment is already under that tag; adding it
        // to the back stack lets the back action remove it.
        if (fm.findFragmentByTag(VideoPlayerFragment.TAG) == null
                || !(fm.findFragmentByTag(VideoPlayerFragment.TAG) instanceof VideoPlayerFragment)) {
            fm.beginTransaction()
                    .add(containerId, VideoPlayerFragment.getInstance(Uri.fromFile(recordedFile)), VideoPlayerFragment.TAG)
                    .addToBackStack(TAG)
                    .commit();
        }
    }

    public void switchCamera() {
        // toggles the facing between 0 and 1
        cvCamera.setFacing(cvCamera.getFacing() == 0 ? 1 : 0);
    }

    @Override
    protected boolean isRecording() {
        return cvCamera.isRecording();
    }

    public boolean isStreaming() {
        return cvCamera.isStreaming();
    }

    private void setBtnStartListener() {
        if (null != vStartStop) {
            vStartStop.setOnClickListener(this);
            vStartStop.setEnabled(true);
        }
    }

    private void removeBtnStartListener() {
        if (null != vStartStop) {
            vStartStop.setOnClickListener(null);
            vStartStop.setEnabled(false);
        }
    }

    private boolean confirmStop(Action action) {
        // Dialog parts whose resource id is 0 are left out. The dialog cannot be cancelled by
        // touching outside it, and exceptions thrown by the action are logged and not rethrown.
        if (config.confirmStopRecording()) {
            StopRecordingConfirmationDialogConfig sRecLenActionDialogConfig = config.getStopRecordingConfirmationDialogConfig();
            AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
            if (sRecLenActionDialogConfig.getMesResId() != 0) {
                adb.setMessage(sRecLenActionDialogConfig.getMesResId());
            }
            if (sRecLenActionDialogConfig.getTitleResId() != 0) {
                adb.setTitle(sRecLenActionDialogConfig.getTitleResId());
            }
            if (sRecLenActionDialogConfig.getPosBtnResId() != 0) {
                adb.setPositiveButton(sRecLenActionDialogConfig.getPosBtnResId(), (d, i) -> {
                    try {
                        action.run();
                    } catch (Exception ex) {
                        ZLog.e(ex.toString());
                    }
                });
            }
            if (sRecLenActionDialogConfig.getNegBtnResId() != 0) {
                adb.setNegativeButton(sRecLenActionDialogConfig.getNegBtnResId(), (d, i) -> d.dismiss());
            }
            adb.setCancelable(false);
            // The dialog is kept in a field so that reset can hide it.
            stopRecordingConfirmationDialog = adb.create();
            stopRecordingConfirmationDialog.show();
            return false;
        }
        return true;
    }

    private void switchRecordStartIcon(boolean isRecording) {
        // vStartStop must be set before this is called, because this dereferences it without a
        // null check.
        vStartStop.setImageResource(isRecording ? R.drawable.ic_stop : R.drawable.ic_start);
    }

    private void temporaryDisableStartStopBtn() {
        removeBtnStartListener();
        // The button is re-enabled on the main thread after 1500 ms unless reset has already
        // re-enabled it.
        new Handler(Looper.getMainLooper()).postDelayed(this::setBtnStartListener, 1500);
    }


}
