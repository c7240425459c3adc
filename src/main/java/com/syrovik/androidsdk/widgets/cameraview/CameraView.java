/*
 * Drives one legacy android.hardware.Camera behind a full-size SurfaceView. start opens the camera
 * for the chosen facing and begins the preview; stop ends any recording or stream and then
 * releases it. Recording, photos and flash return early while no camera is open. To record, the
 * view unlocks the camera and hands it to a ZRecorder built from the resolution, quality and
 * bitrate settings, and releasing the recorder locks the camera again. With the QR scanner enabled
 * before start, preview frames go one at a time to a single background thread for ZXing decoding,
 * results come back on the main thread, and outcomes reach the camera, recorder and QR callbacks.
 */
package com.syrovik.androidsdk.widgets.cameraview;

import android.content.Context;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.pedro.encoder.video.FormatVideoEncoder;
import com.syrovik.androidsdk.callbacks.IRecorderCallback;
import com.syrovik.androidsdk.livestreaming.ILiveStreamer;
import com.syrovik.androidsdk.livestreaming.LiveStreamer;
import com.syrovik.androidsdk.log.ZLog;
import com.syrovik.androidsdk.qr.QrScannerCallback;
import com.syrovik.androidsdk.recorder.RecorderConfig;
import com.syrovik.androidsdk.recorder.ZRecorder;
import com.syrovik.androidsdk.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Camera preview (legacy camera API) that records video to a file through MediaRecorder, takes
 * photos, streams live and decodes QR codes from the preview frames. Facing 0 is the back camera,
 * 1 the front one.
 */
@SuppressWarnings("deprecation")
public class CameraView extends FrameLayout implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Frame size for streams whenever no resolution is set, and for recordings when neither a
     * resolution nor a usable CamcorderProfile applies.
     */
    private static final Size DEFAULT_SIZE = new Size(1280, 720);

    /**
     * Reports the camera being opened and closed; every method is empty by default.
     */
    public static class CameraCallback {
        public void cameraOpened() {
        }

        public void cameraClosed() {
        }
    }

    private final SurfaceView surfaceView;
    /**
     * Carries each decode result back to the main thread, where decoding is cleared and the QR
     * callback runs.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so the shared QRCodeReader is only ever used from that one thread.
     */
    private final ExecutorService decoder = Executors.newSingleThreadExecutor();
    private final QRCodeReader qrReader = new QRCodeReader();
    private Camera camera;
    /**
     * Set by findCameraId in start; the orientation helpers and the CamcorderProfile lookup read
     * it, so they follow the camera opened last.
     */
    private int cameraId;
    /**
     * True between surfaceCreated and surfaceDestroyed; start attaches the preview display only
     * then, and otherwise surfaceCreated attaches it later.
     */
    private boolean surfaceReady;
    /**
     * Any value other than 1 makes findCameraId look for a back camera.
     */
    private int facing;
    private Size resolution;
    /**
     * 0 or less means the bitrate is derived from the frame size with getBitrate.
     */
    private int videoBitrate;
    private int audioBitrate = RecorderConfig.DEFAULT_AUDIO_BITRATE;
    private int audioSampleRate = RecorderConfig.DEFAULT_AUDIO_SAMPLE_RATE;
    private int quality;
    /**
     * Never null, because setCameraCallback replaces null with an empty callback, so start and
     * stop call it without checks.
     */
    private CameraCallback cameraCallback = new CameraCallback();
    private IRecorderCallback recorderCallback;
    /**
     * Non-null exactly while recording; isRecording and stopRecording depend on that.
     */
    private ZRecorder recorder;
    /**
     * Kept so stopRecording can report the file path.
     */
    private String recordingPath;
    /**
     * Assigned only after the stream started without throwing, so isStreaming stays false after a
     * failed start.
     */
    private ILiveStreamer liveStreamer;
    private boolean qrScannerEnabled;
    private QrScannerCallback qrScannerCallback;
    /**
     * Cleared only by the task posted to mainHandler, after that frame's decode has finished or
     * failed.
     */
    private boolean decoding;

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        // Registers for surface lifecycle events so surfaceReady follows the SurfaceView's
        // surface.
        surfaceView.getHolder().addCallback(this);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setResolution(Size resolution) {
        this.resolution = resolution;
    }

    public void setVideoBitrate(int videoBitrate) {
        this.videoBitrate = videoBitrate;
    }

    public void setAudioBitrate(int audioBitrate) {
        this.audioBitrate = audioBitrate;
    }

    public void setAudioSampleRate(int audioSampleRate) {
        this.audioSampleRate = audioSampleRate;
    }

    /**
     * A CamcorderProfile quality (e.g. CamcorderProfile.QUALITY_720P) used when no resolution is
     * set; 0 leaves the choice to the view.
     */
    public void setQuality(int quality) {
        this.quality = quality;
    }

    public void setCameraCallback(CameraCallback cameraCallback) {
        this.cameraCallback = cameraCallback == null ? new CameraCallback() : cameraCallback;
    }

    public void setRecorderCallback(IRecorderCallback recorderCallback) {
        this.recorderCallback = recorderCallback;
    }

    public void setEnableQrScanner(boolean enable) {
        qrScannerEnabled = enable;
    }

    public void setQrScannerCallback(QrScannerCallback qrScannerCallback) {
        this.qrScannerCallback = qrScannerCallback;
    }

    public int getNumberOfCameras() {
        return Camera.getNumberOfCameras();
    }

    public int getFacing() {
        return facing;
    }

    /**
     * Switches to the other camera at once if the preview is running.
     */
    public void setFacing(int facing) {
        this.facing = facing;
        // stop ends any recording or stream before the camera is released, and start then reopens
        // the camera with the new facing; if that fails, camera stays null and the error goes to
        // the callbacks.
        if (camera != null) {
            stop();
            start();
        }
    }

    public MediaRecorder getRecorder() {
        return recorder;
    }

    public boolean isRecording() {
        return recorder != null;
    }

    public boolean isStreaming() {
        return liveStreamer != null;
    }

    /**
     * Opens the camera of the chosen facing and starts the preview.
     */
    public void start() {
        // Calling this again while a camera is open changes nothing, so a facing change needs stop
        // first, as setFacing does.
        if (camera != null) return;
        try {
            cameraId = findCameraId();
            camera = Camera.open(cameraId);
            camera.setDisplayOrientation(getDisplayOrientation());
            // Before surfaceCreated there is no surface to attach; the preview starts without a
            // display, and surfaceCreated attaches the holder once it exists.
            if (surfaceReady) camera.setPreviewDisplay(surfaceView.getHolder());
            // The frame callback is set only when the camera is opened, so enabling the scanner
            // afterwards takes effect at the next start.
            if (qrScannerEnabled) camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            ZLog.e(e);
            // Any failure releases whatever was opened, which leaves camera null so a later start
            // can retry; both the QR and recorder callbacks get the error, and cameraOpened is not
            // called.
            releaseCamera();
            if (qrScannerCallback != null) qrScannerCallback.error(e);
            if (recorderCallback != null) recorderCallback.error(e);
            return;
        }
        // Reached only after startPreview returned without throwing.
        cameraCallback.cameraOpened();
        if (qrScannerCallback != null) qrScannerCallback.loaded();
    }

    /**
     * Ends recording or streaming, then releases the camera.
     */
    public void stop() {
        // Recording and streaming end while the camera is still open, and releaseRecorder locks it
        // again before it is released.
        if (isRecording()) stopRecording();
        if (isStreaming()) stopStream();
        if (camera != null) {
            releaseCamera();
            // cameraClosed fires only if a camera was actually open.
            cameraCallback.cameraClosed();
        }
    }

    public void setFlash(boolean on) {
        if (camera == null) return;
        Camera.Parameters parameters = camera.getParameters();
        List<String> modes = parameters.getSupportedFlashModes();
        String mode = on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        // Devices without a flash return null here, and others may lack torch mode; either way the
        // request is ignored without any report.
        if (modes != null && modes.contains(mode)) {
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
        }
    }

    /**
     * Records camera and microphone into the file until stopRecording, or until maxDuration
     * milliseconds have passed (0: no limit).
     */
    public void startRecording(String path, int maxDuration) {
        if (camera == null || isRecording()) return;
        // A profile applies only when no resolution is set, quality is non-zero and this camera
        // has that profile: resolution null with QUALITY_720P on a supporting camera takes the
        // profile's frame size, while a set resolution of 1920x1080 ignores quality.
        CamcorderProfile profile = resolution == null && quality != 0 && CamcorderProfile.hasProfile(cameraId, quality)
                ? CamcorderProfile.get(cameraId, quality) : null;
        // Size order: the set resolution, then the profile's frame size, then 1280x720.
        Size size = resolution != null ? resolution
                : profile != null ? new Size(profile.videoFrameWidth, profile.videoFrameHeight) : DEFAULT_SIZE;
        // The legacy camera must be unlocked before MediaRecorder can use it; releaseRecorder
        // locks it back, on failure as well.
        camera.unlock();
        try {
            recordingPath = path;
            // With no bitrate set, getBitrate gives width × height × 30 × 0.1, so 1280x720 yields
            // 2,764,800 bit/s.
            recorder = new ZRecorder.Builder()
                    .setCamera(camera)
                    .setCamcorderProfile(profile)
                    .setOutputPath(path)
                    .setVideoSize(size)
                    .setVideoBitrate(videoBitrate > 0 ? videoBitrate : SyrovikCameraUtils.getBitrate(size))
                    .setAudioBitrate(audioBitrate)
                    .setAudioSampleRate(audioSampleRate)
                    .setMaxDurationMillis(maxDuration)
                    .setOrientationHint(getOrientationHint())
                    .setOnInfoListener((mr, what, extra) -> {
                        // Hitting maxDuration takes the same path as a manual stop, so
                        // recordingStopped still reports the path.
                        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) stopRecording();
                    })
                    .setOnErrorListener((mr, what, extra) -> {
                        // Errors are only reported: the recorder stays set, so isRecording remains
                        // true until stopRecording.
                        if (recorderCallback != null) {
                            recorderCallback.error(new RuntimeException("Media recorder error. What:" + what + " Extra:" + extra));
                        }
                    })
                    .build();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            ZLog.e(e);
            // If build threw, recorder is still null and only the camera is locked again;
            // recordingStarted is not sent on this path.
            releaseRecorder();
            if (recorderCallback != null) recorderCallback.error(e);
            return;
        }
        if (recorderCallback != null) recorderCallback.recordingStarted();
    }

    public void stopRecording() {
        if (!isRecording()) return;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // Stopped right after starting: nothing was recorded.
            ZLog.e(e);
        }
        // Runs whether or not stop threw, so recordingStopped is reported with the path in both
        // cases.
        releaseRecorder();
        if (recorderCallback != null) recorderCallback.recordingStopped(recordingPath);
    }

    /**
     * Saves a photo as a JPEG in the recorder's cache folder.
     */
    public void takePicture() {
        if (camera == null) return;
        // Only the JPEG callback is passed; the legacy camera stops its preview after a picture,
        // which is why the preview is restarted once the file is written.
        camera.takePicture(null, null, (data, cam) -> {
            // Each shot is named by FileUtils.getSnapshotFileName in the shared cache root, and
            // its absolute path goes to onPictureTaken.
            File file = new File(ZRecorder.DEFAULT_CACHE_CONFIG.getCacheRoot(), FileUtils.getSnapshotFileName());
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(data);
            } catch (IOException e) {
                ZLog.e(e);
                if (recorderCallback != null) recorderCallback.error(e);
                return;
            }
            cam.startPreview();
            if (recorderCallback != null) recorderCallback.onPictureTaken(file.getAbsolutePath());
        });
    }

    /**
     * Streams to the stream of the video created for it.
     */
    public void startStream(String appToken, String videoToken, String streamToken) {
        // A second call while streaming is ignored; this method does not check for an open camera.
        if (isStreaming()) return;
        Size size = resolution != null ? resolution : DEFAULT_SIZE;
        LiveStreamer streamer = new LiveStreamer(FormatVideoEncoder.SURFACE, recorderCallback);
        streamer.configure(new LiveStreamer.Config(size.getWidth(), size.getHeight(), 30,
                videoBitrate > 0 ? videoBitrate : SyrovikCameraUtils.getBitrate(size),
                getOrientationHint(), false, audioBitrate, audioSampleRate, false, false));
        try {
            streamer.prepare();
            // The stream address is built from the three tokens as path segments of a fixed RTMP
            // address; if prepare or startStream throws, liveStreamer stays null.
            streamer.startStream("rtmp://streaming.example/record/_definst_/applications/" + appToken
                    + "/videos/" + videoToken + "/streams/" + streamToken + "/video.mp4");
        } catch (RuntimeException e) {
            ZLog.e(e);
            if (recorderCallback != null) recorderCallback.error(e);
            return;
        }
        liveStreamer = streamer;
    }

    public void stopStream() {
        if (liveStreamer == null) return;
        // Cleared after stopping so isStreaming turns false and a new stream can start.
        liveStreamer.stopStream();
        liveStreamer = null;
    }

    /**
     * Decodes one preview frame at a time off the main thread; frames arriving meanwhile are
     * skipped.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // Frames are also dropped when the scanner was turned off after start or has no callback.
        if (!qrScannerEnabled || qrScannerCallback == null || decoding || data == null) return;
        // The preview size is read here, so the worker only needs the frame bytes and this size.
        Camera.Size previewSize = cam.getParameters().getPreviewSize();
        decoding = true;
        decoder.execute(() -> {
            String text = null;
            try {
                // The whole frame is cropped without mirroring, and the first width × height bytes
                // are read as luminance, which is where the default NV21 preview format keeps it.
                PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewSize.width,
                        previewSize.height, 0, 0, previewSize.width, previewSize.height, false);
                Result result = qrReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
                text = result.getText();
            } catch (ReaderException | RuntimeException e) {
                // No QR code in this frame.
            } finally {
                // Clears the reader's state after every attempt, whether or not a code was found.
                qrReader.reset();
            }
            // Copied to an effectively final local so the posted lambda can capture it.
            String decoded = text;
            mainHandler.post(() -> {
                // Cleared even when nothing was found, so the next preview frame gets decoded.
                decoding = false;
                if (decoded != null && qrScannerCallback != null) qrScannerCallback.onQrDecoded(decoded);
            });
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        // The flag is set first so a later start attaches the holder itself; if the camera is
        // already open, the preview is attached and started here.
        if (camera == null) return;
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            ZLog.e(e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the flag changes; the camera stays open until stop.
        surfaceReady = false;
    }

    private int findCameraId() {
        int wanted = facing == 1 ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == wanted) return id;
        }
        // Without a match, for example a device with only a front camera asked for the back one,
        // id 0 is used while getFacing still returns the requested value.
        return 0;
    }

    /**
     * Turns the display's Surface rotation constant into degrees; anything other than 90, 180 or
     * 270 counts as 0.
     */
    private int getDisplayRotation() {
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    private int getDisplayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // Front example: sensor 270 with the display at 0 gives 270 % 360 = 270, then 360 − 270 =
        // 90; the outer % 360 turns a result of 360 into 0.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front camera's preview is mirrored.
            return (360 - (info.orientation + getDisplayRotation()) % 360) % 360;
        }
        // Back example: sensor 90 with the display at 0 gives 90, and with the display at 90 it
        // gives 0.
        return (info.orientation - getDisplayRotation() + 360) % 360;
    }

    private int getOrientationHint() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front example: sensor 270 with the display at 90 gives 0; with the display at 0 it
            // gives 270, where the preview used 90.
            return (info.orientation + getDisplayRotation()) % 360;
        }
        // Same value as the back camera's preview rotation.
        return (info.orientation - getDisplayRotation() + 360) % 360;
    }

    private void releaseRecorder() {
        if (recorder != null) {
            recorder.reset();
            recorder.release();
            recorder = null;
        }
        // Locking after release takes the camera back from the recorder; it also runs when
        // recorder was null, as after a failed build.
        if (camera != null) camera.lock();
    }

    private void releaseCamera() {
        if (camera != null) {
            // Removing the frame callback before stopping means no more frames reach
            // onPreviewFrame; a decode already running still posts its result and clears decoding.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
