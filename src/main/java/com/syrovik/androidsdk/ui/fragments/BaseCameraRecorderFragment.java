package com.syrovik.androidsdk.ui.fragments;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.syrovik.androidsdk.recorder.ZRecorder;
import com.syrovik.androidsdk.ui.dialogs.SelectCoverShotDialog;
import com.syrovik.androidsdk.utils.DateTimeUtils;
import com.syrovik.androidsdk.log.ZLog;

import java.io.File;

/**
 * Base of the camera recorder: its controls, the settings it takes from the recorder config, the
 * elapsed time display and the cover shot selection.
 */
public abstract class BaseCameraRecorderFragment extends BaseRecorderFragment {

    protected TextView tvTimeStatus;
    protected ImageView vStartStop;
    protected View vPlay;
    protected View vSendAndClose;
    protected CompoundButton vSwitchCamera;

    protected boolean imageOnlyMode;
    protected boolean disableCameraSwitching;
    protected boolean showCoverShotSelectedPopup;
    /**
     * Set by "send and close" while recording, so the file is uploaded once the recorder stopped.
     */
    protected boolean justSend;
    protected int quality;
    protected int selectedCameraFacing;
    protected File defaultPath;
    protected String videoToken;
    protected String streamToken;
    protected AlertDialog stopRecordingConfirmationDialog;
    protected int colorForStoppedCameraOverlay;
    protected int drawableForStoppedCameraOverlay;
    protected int colorForStoppedCameraOverlayDefault = Color.TRANSPARENT;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before the view exists, since it chooses the layout.
        imageOnlyMode = syrovik.getRecorderConfig().isImageOnlyMode();
        // The system brings a shown cover shot dialog back (e.g. after a rotation) without its
        // listener, so a new one for the same video takes its place.
        Fragment restored = getParentFragmentManager().findFragmentByTag(SelectCoverShotDialog.TAG);
        if (restored instanceof SelectCoverShotDialog) {
            ((SelectCoverShotDialog) restored).dismiss();
            showCoverShotSelectionDialog((File) restored.requireArguments().getSerializable("ARG_PATH"), true);
        }
    }

    @Override
    protected void loadConfigs() {
        super.loadConfigs();
        disableCameraSwitching = config.cameraSwitchDisabled();
        showCoverShotSelectedPopup = config.coverShotEnabled();
        quality = config.getVideoQuality();
        selectedCameraFacing = config.getFacing();
        colorForStoppedCameraOverlay = config.getColorForStoppedCameraOverlay();
        drawableForStoppedCameraOverlay = config.getDrawableForStoppedCameraOverlay();
        defaultPath = ZRecorder.DEFAULT_CACHE_CONFIG.getCacheRoot();
        if (!defaultPath.exists() && !defaultPath.mkdirs()) {
            ZLog.e("Can't create %s", defaultPath);
        }
    }

    /**
     * Stops recording or streaming if needed, queues the result and closes the recorder.
     */
    public abstract void sendAndClose();

    public abstract void stopCameraPreview();

    public abstract void startCameraPreview();

    /**
     * Shows the elapsed time, through the config's time format function when it has one.
     */
    @Override
    protected void fixedUpdate(long pos, long duration) {
        super.fixedUpdate(pos, duration);
        if (tvTimeStatus == null) return;
        String text = DateTimeUtils.formatTime(pos);
        if (config.getTimeFormatFunction() != null) {
            try {
                text = config.getTimeFormatFunction().apply(pos, duration);
            } catch (Exception e) {
                ZLog.e(e);
            }
        }
        tvTimeStatus.setText(text);
    }

    @Override
    protected void reset() {
        super.reset();
        if (tvTimeStatus != null) tvTimeStatus.setText(DateTimeUtils.formatTime(0));
    }

    /**
     * With turnOffCameraWhileUploading, the preview stops while the recording is sent.
     */
    @Override
    protected void startUploading(File videoRecordFile, File snapshot) {
        super.startUploading(videoRecordFile, snapshot);
        if (config.turnOffCameraWhileUploading()) stopCameraPreview();
    }

    /**
     * Lets the user pick the cover shot among frames of the video, then queues both.
     *
     * @param finish whether the recorder closes once the cover shot is chosen
     */
    protected void showCoverShotSelectionDialog(File videoFile, boolean finish) {
        SelectCoverShotDialog.getInstance(coverShot -> {
            startUploading(videoFile, coverShot);
            if (finish && getActivity() != null) getActivity().finish();
        }, videoFile).show(getParentFragmentManager(), SelectCoverShotDialog.TAG);
    }
}
