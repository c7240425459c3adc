/*
 * Configures a MediaCodec H.264 encoder from a Config and exposes its input surface for drawing.
 * While a stream runs, a background thread pulls the encoded output buffers off the codec. Calls
 * must go configure, prepare, startStream, stopStream. prepare reads the config and creates the
 * encoder and surface, and startStream starts the codec and the drain thread. stopStream ends that
 * thread before stopping and releasing the codec and surface. The volatile streaming flag tells
 * the drain thread when to end.
 */
package com.syrovik.androidsdk.livestreaming;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import com.pedro.encoder.video.FormatVideoEncoder;
import com.syrovik.androidsdk.callbacks.ILiveStreamingCallback;
import com.syrovik.androidsdk.log.ZLog;

import java.io.IOException;

/**
 * H.264 encoder fed through its input surface, for live streams. The RTMP transport that carries
 * the encoded frames to the URL belongs to the streaming library (com.pedro), which this build
 * does not include: the frames are encoded and dropped.
 */
public class LiveStreamer implements ILiveStreamer {

    private static final String MIME_TYPE = "video/avc";
    /**
     * Seconds between key frames.
     */
    private static final int I_FRAME_INTERVAL = 2;

    /**
     * Video and audio settings of a stream.
     */
    public static class Config {
        final int width;
        final int height;
        final int fps;
        final int videoBitrate;
        final int rotation;
        final boolean hardwareRotation;
        final int audioBitrate;
        final int audioSampleRate;
        final boolean stereo;
        final boolean echoCanceler;

        public Config(int width, int height, int fps, int videoBitrate, int rotation, boolean hardwareRotation,
                      int audioBitrate, int audioSampleRate, boolean stereo, boolean echoCanceler) {
            this.width = width;
            this.height = height;
            this.fps = fps;
            this.videoBitrate = videoBitrate;
            this.rotation = rotation;
            this.hardwareRotation = hardwareRotation;
            this.audioBitrate = audioBitrate;
            this.audioSampleRate = audioSampleRate;
            this.stereo = stereo;
            this.echoCanceler = echoCanceler;
        }
    }

    private final FormatVideoEncoder format;
    private final ILiveStreamingCallback callback;
    private Config config;
    private MediaCodec encoder;
    private Surface inputSurface;
    private Thread drain;
    private volatile boolean streaming;

    public LiveStreamer(FormatVideoEncoder format, ILiveStreamingCallback callback) {
        this.format = format;
        this.callback = callback;
    }

    @Override
    public void configure(Config config) {
        this.config = config;
    }

    @Override
    public void prepare() {
        // Throws NullPointerException if configure has not been called first.
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, config.width, config.height);
        // Surface input needs COLOR_FormatSurface; any other format value asks for flexible YUV
        // 4:2:0 buffers instead.
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, format == FormatVideoEncoder.SURFACE
                ? MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
                : MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, config.videoBitrate);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, config.fps);
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
        try {
            encoder = MediaCodec.createEncoderByType(MIME_TYPE);
        } catch (IOException e) {
            // Wrapped as unchecked so prepare needs no throws clause; a device with no video/avc
            // encoder ends the call here.
            throw new IllegalStateException(e);
        }
        // MediaCodec requires configure before createInputSurface, and createInputSurface before
        // start.
        encoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        inputSurface = encoder.createInputSurface();
    }

    @Override
    public Surface getInputSurface() {
        return inputSurface;
    }

    @Override
    public void startStream(String url) {
        ZLog.d("startStream:%s", url);
        encoder.start();
        // Set before the thread starts, so its loop does not exit on the first check.
        streaming = true;
        drain = new Thread(this::drainEncoder, "LiveStreamer");
        drain.start();
        if (callback != null) callback.streamingStarted();
    }

    @Override
    public void stopStream() {
        streaming = false;
        try {
            // The join waits at most about one dequeue timeout (10 ms) after the flag drops, so
            // the codec is not stopped while the thread still uses it.
            if (drain != null) drain.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller; the codec is still stopped afterwards.
            Thread.currentThread().interrupt();
        }
        if (encoder != null) {
            encoder.stop();
            encoder.release();
            // Nulled so that a second stopStream skips stop and release.
            encoder = null;
        }
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
        if (callback != null) callback.streamingStopped();
    }

    private void drainEncoder() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (streaming) {
            // Waits up to 10,000 microseconds (10 ms) for output; negative results, such as
            // try-again or a format change, are skipped.
            int index = encoder.dequeueOutputBuffer(info, 10_000);
            if (index >= 0) {
                // Each buffer goes back to the codec without rendering, so the codec never runs
                // out of output buffers.
                encoder.releaseOutputBuffer(index, false);
            }
        }
    }
}
