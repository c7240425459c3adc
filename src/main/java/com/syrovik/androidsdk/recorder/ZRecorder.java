/*
 * Wraps MediaRecorder so the chosen output file and any persistent input surface can be read back,
 * and creates configured instances through the nested Builder. The Builder collects settings in
 * its fields. build() creates a recorder and sets the sources before the output format, then the
 * file, size and encoders. It wraps the listeners with logging and calls prepare(), so the caller
 * receives a prepared recorder. build() also writes profile values back into the Builder's own
 * fields.
 */
package com.syrovik.androidsdk.recorder;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaCodec;
import android.media.MediaRecorder;
import android.os.Build;
import android.view.Surface;

import com.syrovik.androidsdk.log.ZLog;
import com.syrovik.androidsdk.widgets.cameraview.Size;

import java.io.File;
import java.io.IOException;

public class ZRecorder extends MediaRecorder {
    /**
     * Holds the last file given to either setOutputFile overload, so callers can locate the
     * recording; it stays null until one of them runs.
     */
    private File outputFile;
    /**
     * Set only through setInputSurface; when non-null, getSurface returns it instead of asking
     * MediaRecorder.
     */
    private Surface surface;

    /**
     * Private, so instances come only from Builder.build(), which configures and prepares them.
     */
    private ZRecorder() {
        super();
    }

    @Override
    public Surface getSurface() {
        // Prefers the surface stored by setInputSurface and falls back to MediaRecorder's own
        // surface when none was stored.
        if (surface != null) {
            return surface;
        }

        return super.getSurface();
    }

    @Override
    public void setInputSurface(Surface surface) {
        // The parent call runs first, so the field is stored only if MediaRecorder accepted the
        // surface without throwing.
        super.setInputSurface(surface);
        this.surface = surface;
    }

    public File getOutputFile() {
        return outputFile;
    }

    @Override
    public void setOutputFile(File file) {
        super.setOutputFile(file);
        this.outputFile = file;
    }

    @Override
    public void setOutputFile(String path) throws IllegalStateException {
        super.setOutputFile(path);
        // Keeps a File view of the path for getOutputFile; because the parent call runs first, a
        // rejected path is not stored.
        this.outputFile = new File(path);
    }


    public static class Builder {
        /**
         * Defaults to VIDEO, which the no-argument constructor keeps.
         */
        private Type type = Type.VIDEO;

        /**
         * When set, video comes from this camera; when null, build uses the SURFACE source
         * instead.
         */
        private Camera camera;

        private MediaRecorder.OnInfoListener onInfoListener;

        private MediaRecorder.OnErrorListener onErrorListener;

        private String outputPath;

        private CamcorderProfile profile;

        /**
         * Zero by default, and MediaRecorder treats zero or a negative value as no duration limit.
         */
        private int maxDurationMillis;

        private Size videoSize;

        /**
         * Zero means unset; build fills it from the profile when one is given.
         */
        private int videoBitrate;

        /**
         * Zero means unset, so build keeps the profile's audio bitrate or the encoder default.
         */
        private int audioBitrate;

        private int audioSampleRate;

        /**
         * Passed to setOrientationHint in degrees; only the VIDEO path applies it.
         */
        private int orientationHint;

        public Builder() {

        }

        public Builder(Type type) {
            this.type = type;
        }

        public ZRecorder build() throws IOException {
            ZRecorder recorder = new ZRecorder();

            if (type == Type.VIDEO) {
                if (camera != null) {
                    // For the built-in camera
                    recorder.setCamera(camera);

                    recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
                } else {
                    // For the Surface (ex. screen recorder)
                    recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);

                    // MediaCodec.createPersistentInputSurface exists from API 23; below that no
                    // input surface is stored and getSurface falls back to MediaRecorder's.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        recorder.setInputSurface(MediaCodec.createPersistentInputSurface());
                    }
                }

                // Profile audio values are applied first so that explicit audio settings, applied
                // after both type branches, override them; for example, a profile rate of 128000
                // followed by setAudioBitrate(64000) ends at 64000.
                if (profile != null) {
                    recorder.setAudioEncodingBitRate(profile.audioBitRate);
                    recorder.setAudioChannels(profile.audioChannels);
                    recorder.setAudioSamplingRate(profile.audioSampleRate);
                    // The profile's video bitrate and frame size stand in for those not set.
                    if (videoBitrate == 0) videoBitrate = profile.videoBitRate;
                    if (videoSize == null) videoSize = new Size(profile.videoFrameWidth, profile.videoFrameHeight);
                }

                // Sources are set before setOutputFormat, and the format before the output file,
                // size and encoders, which is the order MediaRecorder expects.
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                recorder.setOutputFile(outputPath);

                recorder.setVideoEncodingBitRate(videoBitrate);
                // The frame rate is fixed at 30 whatever the profile says.
                recorder.setVideoFrameRate(30);
                recorder.setOrientationHint(orientationHint);
                // videoSize must come from setVideoSize or the profile, because it is dereferenced
                // here.
                recorder.setVideoSize(videoSize.getWidth(), videoSize.getHeight());
                recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                recorder.setOrientationHint(orientationHint);
            } else if (type == Type.AUDIO) {
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                // Audio-only recordings use the 3GPP container with AAC, and no video source is
                // set on this path.
                recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                recorder.setOutputFile(outputPath);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            }

            if (audioBitrate != 0) {
                recorder.setAudioEncodingBitRate(audioBitrate);
            }

            if (audioSampleRate != 0) {
                recorder.setAudioSamplingRate(audioSampleRate);
            }

            recorder.setMaxDuration(maxDurationMillis);


            // The lambdas read onInfoListener and onErrorListener from the Builder when an event
            // fires, so a listener set after build still receives events; each event is logged
            // even with no listener.
            recorder.setOnInfoListener((mr, what, extra) -> {
                ZLog.d("onInfo. mr:" + mr.toString() + " " +
                        "\nWhat:" + what +
                        "\nExtra:" + extra);

                if (onInfoListener != null) {
                    onInfoListener.onInfo(mr, what, extra);
                }
            });

            recorder.setOnErrorListener((mr, what, extra) -> {
                ZLog.e("onError. mr:" + mr.toString() + " " +
                        "\nWhat:" + what +
                        "\nExtra:" + extra);

                if (onErrorListener != null) {
                    onErrorListener.onError(mr, what, extra);
                }
            });

            // prepare() runs after every setter and may throw IOException; on success the recorder
            // only needs start().
            recorder.prepare();

            return recorder;
        }


        public Builder setCamcorderProfile(CamcorderProfile profile) {
            this.profile = profile;
            return this;
        }

        public Builder setMaxDurationMillis(int maxDurationMillis) {
            this.maxDurationMillis = maxDurationMillis;
            return this;
        }

        public Builder setVideoBitrate(int videoBitrate) {
            this.videoBitrate = videoBitrate;
            return this;
        }

        public Builder setAudioBitrate(int audioBitrate) {
            this.audioBitrate = audioBitrate;
            return this;
        }

        public Builder setAudioSampleRate(int audioSampleRate) {
            this.audioSampleRate = audioSampleRate;
            return this;
        }

        public Builder setOutputPath(String outputPath) {
            this.outputPath = outputPath;
            return this;
        }

        public Builder setVideoSize(Size videoSize) {
            this.videoSize = videoSize;
            return this;
        }

        public Builder setOnInfoListener(MediaRecorder.OnInfoListener onInfoListener) {
            this.onInfoListener = onInfoListener;
            return this;
        }

        public Builder setOnErrorListener(MediaRecorder.OnErrorListener onErrorListener) {
            this.onErrorListener = onErrorListener;
            return this;
        }

        public Builder setCamera(Camera camera) {
            this.camera = camera;
            return this;
        }

        public Builder setOrientationHint(int orientationHint) {
            this.orientationHint = orientationHint;
            return this;
        }
    }

    /**
     * Cache settings built by RecorderCacheConfig.Builder with none of its setters called.
     */
    public static final RecorderCacheConfig DEFAULT_CACHE_CONFIG = new RecorderCacheConfig.Builder().build();

    /**
     * Selects which branch of build configures the recorder.
     */
    public enum Type {
        VIDEO,
        AUDIO
    }
}
