/*
 * Holds the settings one camera recording session reads: look, callback, face outline, start
 * behaviour, audio and video encoding values, camera facing, overlay for a stopped camera, stop
 * confirmation and a time format function. Instances are made only through the nested Builder,
 * which writes straight into the fields of a single object and hands that same object back from
 * build, so no copy is made at any step. Setters on the config itself allow changes after
 * building. A few inputs fall back to defaults on zero or null, and the rules differ between the
 * setters and the Builder, as noted at each method.
 */
package com.syrovik.androidsdk.recorder;

import com.syrovik.androidsdk.BaseConfig;
import com.syrovik.androidsdk.R;
import com.syrovik.androidsdk.StopRecordingConfirmationDialogConfig;
import com.syrovik.androidsdk.callbacks.IRecorderCallback;
import com.syrovik.androidsdk.ui.theming.CameraRecorderStyle;
import com.syrovik.androidsdk.widgets.cameraview.Size;

import io.reactivex.functions.BiFunction;

import java.util.HashMap;

public class RecorderConfig extends BaseConfig {

    /**
     * DEFAULT is created during static initialisation, before the constants below it. This still
     * works because those int constants are compile-time constants inlined by the compiler, so the
     * field initialisers see 48000, 65536 and 3 rather than zero. The shared object still has
     * public setters, so a change made through them is seen by every user of DEFAULT.
     */
    public static final RecorderConfig DEFAULT = new Builder().build();
    public static final int DEFAULT_AUDIO_SAMPLE_RATE = 48000;
    public static final int DEFAULT_AUDIO_BITRATE = 65536;
    private static final int DEFAULT_START_DELAY = 3;

    private CameraRecorderStyle style;
    private IRecorderCallback callback;
    private boolean showFaceOutline;
    /**
     * Starts as the bundled outline drawable, and the Builder restores it when given zero.
     */
    private int faceOutlineDrawable = R.drawable.face_outline;
    private boolean autostart;
    private int startDelay = DEFAULT_START_DELAY;
    /**
     * This and enableCoverShot are the only boolean options that start as true; every other flag
     * starts false.
     */
    private boolean sendImmediately = true;
    private boolean disableCameraSwitch;
    /**
     * Unlike the audio values, videoQuality and videoBitrate start at zero and have no fallback
     * anywhere in this class.
     */
    private int videoQuality;
    private boolean enableCoverShot = true;
    private int videoBitrate;
    private int audioBitrate = DEFAULT_AUDIO_BITRATE;
    private int audioSampleRate = DEFAULT_AUDIO_SAMPLE_RATE;
    /**
     * Null until set through the Builder or setResolution.
     */
    private Size resolution;
    private int facing;
    private long maxDuration;
    private boolean liveStreaming;
    private boolean imageOnlyMode;
    private boolean turnOffCameraWhileUploading;
    private int drawableForStoppedCameraOverlay;
    private int colorForStoppedCameraOverlay;
    private boolean confirmStopRecording;
    /**
     * Null unless set; it takes two Long values and yields a String.
     */
    private BiFunction<Long, Long, String> timeFormatFunction;
    /**
     * Starts as the shared default dialog config, and the Builder never lets it become null,
     * though setStopRecordingConfirmationDialogConfig stores whatever it is given, null included.
     */
    private StopRecordingConfirmationDialogConfig stopRecordingConfirmationDialogConfig = StopRecordingConfirmationDialogConfig.DEFAULT_CONFIG;

    /**
     * Private, so outside code gets new instances only from Builder(), which is the only caller
     * here.
     */
    private RecorderConfig() {
        super();
    }

    public StopRecordingConfirmationDialogConfig getStopRecordingConfirmationDialogConfig() {
        return stopRecordingConfirmationDialogConfig;
    }

    /**
     * Unlike configureStopRecordingConfirmationDialog in the Builder, this has no null fallback.
     */
    public void setStopRecordingConfirmationDialogConfig(StopRecordingConfirmationDialogConfig stopRecordingConfirmationDialogConfig) {
        this.stopRecordingConfirmationDialogConfig = stopRecordingConfirmationDialogConfig;
    }

    /**
     * Read side of the Builder option of the same name. When the flag is set, the dialog settings
     * come from getStopRecordingConfirmationDialogConfig.
     */
    public boolean confirmStopRecording() {
        return this.confirmStopRecording;
    }

    public BiFunction<Long, Long, String> getTimeFormatFunction() {
        return timeFormatFunction;
    }

    public void setTimeFormatFunction(BiFunction<Long, Long, String> timeFormatFunction) {
        this.timeFormatFunction = timeFormatFunction;
    }

    public int getDrawableForStoppedCameraOverlay() {
        return this.drawableForStoppedCameraOverlay;
    }

    public void setDrawableForStoppedCameraOverlay(int drawableForStoppedCameraOverlay) {
        this.drawableForStoppedCameraOverlay = drawableForStoppedCameraOverlay;
    }

    public int getColorForStoppedCameraOverlay() {
        return this.colorForStoppedCameraOverlay;
    }

    public void setColorForStoppedCameraOverlay(int colorForStoppedCameraOverlay) {
        this.colorForStoppedCameraOverlay = colorForStoppedCameraOverlay;
    }

    public boolean turnOffCameraWhileUploading() {
        return this.turnOffCameraWhileUploading;
    }

    public long getMaxDuration() {
        return this.maxDuration;
    }

    public void setMaxDuration(long maxDuration) {
        this.maxDuration = maxDuration;
    }

    public int getFacing() {
        return facing;
    }

    public void setFacing(int facing) {
        this.facing = facing;
    }

    public boolean cameraSwitchDisabled() {
        return disableCameraSwitch;
    }

    public boolean shouldAutostart() {
        return autostart;
    }

    public boolean isLiveStreaming() {
        return liveStreaming;
    }

    public boolean isImageOnlyMode() {
        return imageOnlyMode;
    }

    public int getStartDelay() {
        return startDelay;
    }

    public void setStartDelay(int startDelay) {
        this.startDelay = startDelay;
    }

    public boolean showFaceOutline() {
        return showFaceOutline;
    }

    public int getFaceOutlineDrawable() {
        return faceOutlineDrawable;
    }

    public void setFaceOutlineDrawable(int faceOutlineDrawable) {
        this.faceOutlineDrawable = faceOutlineDrawable;
    }

    public boolean shouldSendImmediately() {
        return sendImmediately;
    }

    public int getVideoQuality() {
        return videoQuality;
    }

    public void setVideoQuality(int videoQuality) {
        this.videoQuality = videoQuality;
    }

    public boolean coverShotEnabled() {
        return enableCoverShot;
    }

    public CameraRecorderStyle getStyle() {
        return style;
    }

    public void setStyle(CameraRecorderStyle style) {
        this.style = style;
    }

    public IRecorderCallback getCallback() {
        return callback;
    }

    public void setCallback(IRecorderCallback callback) {
        this.callback = callback;
    }

    public void setShowFaceOutline(boolean showFaceOutline) {
        this.showFaceOutline = showFaceOutline;
    }

    public void setAutostart(boolean autostart) {
        this.autostart = autostart;
    }

    public void setSendImmediately(boolean sendImmediately) {
        this.sendImmediately = sendImmediately;
    }

    public void setDisableCameraSwitch(boolean disableCameraSwitch) {
        this.disableCameraSwitch = disableCameraSwitch;
    }

    public void setEnableCoverShot(boolean enableCoverShot) {
        this.enableCoverShot = enableCoverShot;
    }

    public void setTurnOffCameraWhileUploading(boolean turnOffCameraWhileUploading) {
        this.turnOffCameraWhileUploading = turnOffCameraWhileUploading;
    }

    public void setConfirmStopRecording(boolean confirmStopRecording) {
        this.confirmStopRecording = confirmStopRecording;
    }

    public Size getResolution() {
        return resolution;
    }

    public void setResolution(Size resolution) {
        this.resolution = resolution;
    }

    public int getVideoBitrate() {
        return videoBitrate;
    }

    public void setVideoBitrate(int videoBitrate) {
        this.videoBitrate = videoBitrate;
    }

    public int getAudioBitrate() {
        return audioBitrate;
    }

    public void setAudioBitrate(int audioBitrate) {
        // A zero maps back to the default. For example, setAudioBitrate(0) leaves 65536, while
        // setAudioBitrate(128000) stores 128000. Negative values are stored as given.
        if (audioBitrate == 0)
            this.audioBitrate = DEFAULT_AUDIO_BITRATE;
        else
            this.audioBitrate = audioBitrate;
    }

    public int getAudioSampleRate() {
        return audioSampleRate;
    }

    /**
     * Same zero rule as setAudioBitrate. setAudioSampleRate(0) keeps 48000, and
     * setAudioSampleRate(44100) stores 44100.
     */
    public void setAudioSampleRate(int audioSampleRate) {
        if (audioSampleRate == 0)
            this.audioSampleRate = DEFAULT_AUDIO_SAMPLE_RATE;
        else
            this.audioSampleRate = audioSampleRate;
    }

    public static class Builder {
        /**
         * The single object every Builder method writes into. It is package-visible, so code in
         * this package can reach it directly.
         */
        RecorderConfig recorderConfig;

        /**
         * Wraps an existing config instead of making a new one. Every later Builder call changes
         * that object in place, and build returns it unchanged in identity.
         */
        public Builder(RecorderConfig recorderConfig) {
            this.recorderConfig = recorderConfig;
        }

        /**
         * The usual path, which starts from the field defaults declared above.
         */
        public Builder() {
            recorderConfig = new RecorderConfig();
        }

        public Builder style(CameraRecorderStyle style) {
            recorderConfig.style = style;
            return this;
        }

        /**
         * Sets the extraArgs field inherited from BaseConfig. The map reference itself is stored,
         * so later changes to the caller's map show through the config.
         */
        public Builder extraArgs(HashMap<String, String> extraArgs) {
            recorderConfig.extraArgs = extraArgs;
            return this;
        }

        public Builder callback(IRecorderCallback callback) {
            recorderConfig.callback = callback;
            return this;
        }

        public Builder showFaceOutline(boolean showFaceOutline) {
            recorderConfig.showFaceOutline = showFaceOutline;
            return this;
        }

        public Builder faceOutlineDrawable(int faceOutlineDrawable) {
            // Zero falls back to the bundled face outline instead of being stored. So
            // faceOutlineDrawable(0) yields the default resource, while any non-zero ID is kept as
            // is.
            if (faceOutlineDrawable == 0) {
                recorderConfig.faceOutlineDrawable = R.drawable.face_outline;
            } else {
                recorderConfig.faceOutlineDrawable = faceOutlineDrawable;
            }
            return this;
        }

        public Builder autostartRecording(boolean autostart) {
            recorderConfig.autostart = autostart;
            return this;
        }

        /**
         * Stored as given, with no check on sign or range.
         */
        public Builder startDelay(int startDelay) {
            recorderConfig.startDelay = startDelay;
            return this;
        }

        public Builder sendImmediately(boolean sendImmediately) {
            recorderConfig.sendImmediately = sendImmediately;
            return this;
        }

        public Builder disableCameraSwitch(boolean disableCameraSwitch) {
            recorderConfig.disableCameraSwitch = disableCameraSwitch;
            return this;
        }

        /**
         * Stored as given. Its meaning depends on whoever reads getVideoQuality.
         */
        public Builder quality(int videoQuality) {
            recorderConfig.videoQuality = videoQuality;
            return this;
        }

        public Builder resolution(Size resolution) {
            recorderConfig.resolution = resolution;
            return this;
        }

        public Builder videoBitrate(int bitrate) {
            recorderConfig.videoBitrate = bitrate;
            return this;
        }

        /**
         * Unlike setAudioBitrate, this stores zero as given instead of restoring 65536.
         */
        public Builder audioBitrate(int bitrate) {
            recorderConfig.audioBitrate = bitrate;
            return this;
        }

        /**
         * Unlike setAudioSampleRate, zero is stored here rather than replaced by 48000.
         */
        public Builder audioSampleRate(int sampleRate) {
            recorderConfig.audioSampleRate = sampleRate;
            return this;
        }

        public Builder facing(int facing) {
            recorderConfig.facing = facing;
            return this;
        }

        /**
         * Stored as given; zero is the starting value when this is never called.
         */
        public Builder maxDuration(long maxDuration) {
            recorderConfig.maxDuration = maxDuration;
            return this;
        }

        public Builder enableCoverShot(boolean enableCoverShot) {
            recorderConfig.enableCoverShot = enableCoverShot;
            return this;
        }

        public Builder liveStreaming(boolean liveStreaming) {
            recorderConfig.liveStreaming = liveStreaming;
            return this;
        }

        public Builder imageOnlyMode(boolean imageOnlyMode) {
            recorderConfig.imageOnlyMode = imageOnlyMode;
            return this;
        }

        public Builder turnOffCameraWhileUploading(boolean turnOffCameraWhileUploading) {
            recorderConfig.turnOffCameraWhileUploading = turnOffCameraWhileUploading;
            return this;
        }

        /**
         * Stored as given with no fallback; it stays zero if never set.
         */
        public Builder colorForStoppedOverlay(int color) {
            recorderConfig.colorForStoppedCameraOverlay = color;
            return this;
        }

        /**
         * Stored with no fallback, so zero remains zero here, unlike faceOutlineDrawable.
         */
        public Builder drawableForStoppedOverlay(int resID) {
            recorderConfig.drawableForStoppedCameraOverlay = resID;
            return this;
        }

        public Builder confirmStopRecording(boolean confirmStopRecording) {
            recorderConfig.confirmStopRecording = confirmStopRecording;
            return this;
        }

        public Builder configureStopRecordingConfirmationDialog(StopRecordingConfirmationDialogConfig config) {
            // Null restores the shared default dialog config, which keeps the getter non-null for
            // configs set up only through the Builder.
            if (config == null) {
                recorderConfig.stopRecordingConfirmationDialogConfig = StopRecordingConfirmationDialogConfig.DEFAULT_CONFIG;
            } else {
                recorderConfig.stopRecordingConfirmationDialogConfig = config;
            }
            return this;
        }

        public Builder timeFormatFunction(BiFunction<Long, Long, String> timeFormatFunction) {
            recorderConfig.timeFormatFunction = timeFormatFunction;
            return this;
        }

        /**
         * Returns the same object the Builder has been filling, not a copy. Calling Builder
         * methods after build still changes the returned config, and calling build twice gives the
         * same instance.
         */
        public RecorderConfig build() {
            return recorderConfig;
        }
    }
}
