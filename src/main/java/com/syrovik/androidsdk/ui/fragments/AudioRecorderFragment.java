/*
 * Records audio, plays it back and hands the file off. One button steps through the recording,
 * recorded, playing and paused states, reset discards the take, and send uploads the file and
 * closes the activity. updateStatus is where each state change drives the views, the base start
 * and stop hooks and the playback ticker. While recording, a handler samples the recorder's peak
 * amplitude into a list that the graph view plots. During playback a fixed-update handler moves
 * the seek bar and elapsed time. When the arguments carry ARG_PATH, the fragment only plays that
 * file.
 */
package com.syrovik.androidsdk.ui.fragments;

import android.Manifest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syrovik.androidsdk.R;
import com.syrovik.androidsdk.callbacks.IRecorderCallback;
import com.syrovik.androidsdk.log.ZLog;
import com.syrovik.androidsdk.recorder.FixedUpdateHandler;
import com.syrovik.androidsdk.recorder.ZRecorder;
import com.syrovik.androidsdk.utils.DateTimeUtils;
import com.syrovik.androidsdk.utils.FileUtils;
import com.syrovik.androidsdk.widgets.soundgraph.GraphView;
import com.syrovik.androidsdk.widgets.soundgraph.WaveSample;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class AudioRecorderFragment extends BaseRecorderFragment implements View.OnClickListener {

    public static final String TAG = AudioRecorderFragment.class.getSimpleName();

    /**
     * Shown whenever the position is zero or the views reset.
     */
    private static final String ZERO_TIME_TEXT = "00:00:00";

    /**
     * Shared with the graph view through setMasterList, so samples added here show up in the plot.
     */
    private List<WaveSample> pointsList = new LinkedList<>();

    private TextView tvStatus;
    private TextView tvElapsedTime;
    private ImageView ivStart;
    private ImageView ivSend;

    private Handler soundChartHandler;

    private SeekBar sbRecording;
    private TextView tvTotalTime;

    private GraphView graphView;

    private ZRecorder recorder;
    private MediaPlayer player;
    private FixedUpdateHandler fixedUpdateHandlerPlayer;
    /**
     * onClick dispatches on this value; only updateStatus assigns it.
     */
    private Status recorderStatus;

    /**
     * Set in initViews when a file path is passed in; reset then returns to RECORDED instead of
     * deleting that file.
     */
    private boolean playerOnlyMode;

    private enum Status {
        EMPTY, RECORDED, RECORDING, PLAYING, PLAYING_PAUSED
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_audio_recorder;
    }

    @Override
    protected void initViews() {
        super.initViews();
        // Created before reset() runs below, because resetPlayer calls stop on this handler.
        fixedUpdateHandlerPlayer = new FixedUpdateHandler();
        fixedUpdateHandlerPlayer.addListener(pos -> {
            tvElapsedTime.setText(DateTimeUtils.formatTime(pos));
            sbRecording.setProgress((int) pos);
        });
        sbRecording = root.findViewById(R.id.sb_recording);
        tvTotalTime = root.findViewById(R.id.tv_total_time);
        tvStatus = root.findViewById(R.id.tv_recording_status);
        root.findViewById(R.id.iv_reset).setOnClickListener(this);
        root.findViewById(R.id.iv_send).setOnClickListener(this);
        ivStart = root.findViewById(R.id.iv_start_stop_play);
        ivStart.setOnClickListener(this);
        ivSend = root.findViewById(R.id.iv_send);
        tvElapsedTime = root.findViewById(R.id.tv_elapsed_time);
        // reset runs only after every view is found, since it writes to the seek bar, time text
        // and status views.
        reset();
        if (getArguments() != null && getArguments().containsKey("ARG_PATH")) {
            playerOnlyMode = true;
            recordedFile = new File(getArguments().getString("ARG_PATH"));
            // Seconds times 1000 gives milliseconds, e.g. 42 becomes 42000, later used as the seek
            // bar maximum for playback.
            actualDuration = FileUtils.getDurationSeconds(recordedFile.getAbsolutePath(), getContext()) * 1000;
            updateStatus(Status.RECORDED);
            playRecording();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_reset) {
            reset();
        } else if (v.getId() == R.id.iv_send) {
            // The recorder is stopped first so it has finished writing before the file is handed
            // to the upload.
            if (isRecording()) stopRecording();
            startUploading(recordedFile, null);
            getActivity().finish();
        } else if (v.getId() == R.id.iv_start_stop_play) {
            if (recorderStatus == Status.EMPTY) {
                startRecording(startDelay);
            } else if (recorderStatus == Status.RECORDING) {
                stopRecording();
            } else if (recorderStatus == Status.RECORDED) {
                playRecording();
            } else if (recorderStatus == Status.PLAYING) {
                pausePlaying();
            } else if (recorderStatus == Status.PLAYING_PAUSED) {
                resumePlaying();
            }
        }
    }

    @Override
    protected void startUploading(File videoRecordFile, File snapshot) {
        super.startUploading(videoRecordFile, snapshot);
    }

    /**
     * The base checks run first. Only when they pass is the cache folder created if missing and an
     * audio recorder built, writing a new file with the config's bitrate, sample rate and
     * maxDuration limit. The result mirrors the base check.
     */
    @Override
    protected boolean startRecording() {
        if (super.startRecording()) {
            File root = ZRecorder.DEFAULT_CACHE_CONFIG.getCacheRoot();
            if (!root.exists())
                //noinspection ResultOfMethodCallIgnored
                root.mkdirs();
            try {
                recordedFile = new File(root, FileUtils.getAudioFileName());
                recorder = new ZRecorder.Builder(ZRecorder.Type.AUDIO)
                        .setOnInfoListener((mr, what, extra) -> {
                            // When the limit is hit, stopping here moves the UI to RECORDED just
                            // as tapping stop would.
                            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                                stopRecording();
                            }
                        })
                        .setOnErrorListener((mr, what, extra) -> {
                            if (callback != null)
                                callback.error(new RuntimeException("Media recorder error. What:" + what + " Extra:" + extra));
                        })
                        .setAudioBitrate(config.getAudioBitrate())
                        .setAudioSampleRate(config.getAudioSampleRate())
                        .setOutputPath(recordedFile.getPath())
                        .setMaxDurationMillis((int) maxDuration)
                        .build();
                recorder.start();
                updateStatus(Status.RECORDING);
            } catch (IOException e) {
                ZLog.e(e);
            }
            return true;
        }
        return false;
    }

    @Override
    protected boolean isRecording() {
        return recorderStatus == Status.RECORDING;
    }

    @Override
    protected void stopRecording() {
        // Only stops the recorder; releasing it is left to resetRecorder on the next reset.
        if (recorder != null)
            recorder.stop();
        updateStatus(Status.RECORDED);
    }

    @Override
    protected MediaRecorder getRecorder() {
        return recorder;
    }

    @Override
    protected String[] getNeededPermissionsList() {
        return new String[] {
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    @Override
    protected int getRationaleMessageId() {
        return R.string.audio_permission_rationale;
    }

    @Override
    protected void onPermissionsGranted() {
        super.onPermissionsGranted();
        // The callback learns whether a microphone exists, and readyToRecord runs in either case.
        if (hasMicrophone()) {
            if (callback != null)
                callback.hasMicrophone();
        } else {
            if (callback != null)
                callback.noMicrophone();
        }
        readyToRecord();
    }

    @Override
    protected void reset() {
        super.reset();
        // Plotting, player and recorder are stopped before the status changes, so the new state
        // never drives live instances.
        stopPlotting();
        resetPlayer();
        resetRecorder();
        resetTimeStatusText();
        sbRecording.setProgress(0);
        if (playerOnlyMode) {
            updateStatus(Status.RECORDED);
        } else {
            // A fresh take deletes the previous file so that only the next recording remains.
            if (recordedFile != null) {
                //noinspection ResultOfMethodCallIgnored
                recordedFile.delete();
            }
            updateStatus(Status.EMPTY);
        }
    }

    @Override
    protected void fixedUpdate(long pos, long duration) {
        super.fixedUpdate(pos, duration);
        // A zero position puts back ZERO_TIME_TEXT and an empty bar instead of formatting zero.
        if (pos == 0) {
            resetTimeStatusText();
        } else {
            sbRecording.setProgress((int) pos);
            tvElapsedTime.setText(DateTimeUtils.formatTime(pos));
        }
    }

    @Override
    protected void recordingStarted() {
        super.recordingStarted();
        startPlotting();
    }

    @Override
    protected void recordingStopped() {
        super.recordingStopped();
        stopPlotting();
    }

    private void stopPlotting() {
        // Nothing was plotted yet: a file only played, or a reset before any recording.
        if (graphView == null) return;
        graphView.stopPlotting();
        soundChartHandler.removeCallbacksAndMessages(null);
    }

    private void startPlotting() {
        // Looked up on the first recording; until then stopPlotting finds it null and returns
        // early.
        graphView = root.findViewById(R.id.graphView);
        // Each recording plots its own samples, stamped from its own start.
        pointsList.clear();
        graphView.setMasterList(pointsList);
        graphView.startPlotting();
        long startTime = System.currentTimeMillis();
        // Each message records one sample and schedules the next 100 ms later, forming a loop.
        // stopPlotting ends the loop by removing pending messages. Times count from startTime, so
        // the third sample lands near 300 ms.
        soundChartHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // MediaRecorder reports the peak since the previous call, so each sample covers
                // roughly the last 100 ms.
                int maxAmplitude = getRecorder().getMaxAmplitude();
                long currentTime = System.currentTimeMillis() - startTime;
                pointsList.add(new WaveSample(currentTime, maxAmplitude));
                soundChartHandler.sendEmptyMessageDelayed(0, 100);
            }
        };
        soundChartHandler.sendEmptyMessageDelayed(0, 100);
    }

    /**
     * The player is dropped so the next playRecording builds a new one; the ticker is stopped even
     * when there is no player.
     */
    private void resetPlayer() {
        if (player != null) {
            player.stop();
            player.reset();
            player = null;
        }
        fixedUpdateHandlerPlayer.stop();
    }

    private void resetRecorder() {
        // The recorder is released and cleared, so the next recording builds a new one.
        if (recorder != null) {
            recorder.reset();
            recorder.release();
            recorder = null;
        }
    }

    /**
     * A new player is built on each call, prepared synchronously and started. On IOException the
     * error is logged and reported through recordingError, the player is cleared and the status is
     * left as it was.
     */
    private void playRecording() {
        player = new MediaPlayer();
        try {
            player.setDataSource(recordedFile.getPath());
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnCompletionListener(mp -> stopPlaying());
            player.setOnErrorListener((mp, what, extra) -> {
                if (callback != null)
                    callback.error(new RuntimeException("What:" + what + " Extra:" + extra));
                // Returning false makes MediaPlayer also call the completion listener, so
                // stopPlaying runs after an error too.
                return false;
            });
            player.prepare();
            player.start();
            updateStatus(Status.PLAYING);
        } catch (IOException e) {
            ZLog.e(e);
            recordingError(e);
            player = null;
        }
    }

    private void pausePlaying() {
        if (player != null)
            player.pause();
        updateStatus(Status.PLAYING_PAUSED);
    }

    private void resumePlaying() {
        if (player != null)
            player.start();
        updateStatus(Status.PLAYING);
    }

    private void stopPlaying() {
        // Only acts on a live player; the move to RECORDED means the next tap calls playRecording
        // again.
        if (player != null) {
            player.stop();
            fixedUpdateHandlerPlayer.stop();
            updateStatus(Status.RECORDED);
        }
    }

    /**
     * Each case sets the status text and main icon. RECORDING and RECORDED also call the base
     * start and stop hooks, which start and stop plotting. PLAYING starts the ticker and shows the
     * bar for actualDuration, while PLAYING_PAUSED pauses the ticker.
     */
    private void updateStatus(Status status) {
        recorderStatus = status;
        switch (recorderStatus) {
            case EMPTY:
                tvStatus.setText(null);
                ivStart.setImageResource(R.drawable.ic_microphone);
                ivSend.setVisibility(View.INVISIBLE);
                hideTimeBar();
                break;
            case RECORDING:
                tvStatus.setText(R.string.audio_status_recording);
                ivStart.setImageResource(R.drawable.ic_stop);
                ivSend.setVisibility(View.VISIBLE);
                recordingStarted();
                // A zero maxDuration means no limit, so no bar is shown.
                if (maxDuration != 0)
                    showTimeBar(maxDuration);
                break;
            case RECORDED:
                tvStatus.setText(null);
                ivStart.setImageResource(R.drawable.ic_play);
                recordingStopped();
                break;
            case PLAYING:
                tvStatus.setText(R.string.audio_status_playing);
                ivStart.setImageResource(R.drawable.ic_pause);
                fixedUpdateHandlerPlayer.start();
                showTimeBar(actualDuration);
                break;
            case PLAYING_PAUSED:
                tvStatus.setText(R.string.audio_status_paused);
                ivStart.setImageResource(R.drawable.ic_play);
                fixedUpdateHandlerPlayer.pause();
                break;
            default:
                break;
        }
    }

    private void hideTimeBar() {
        sbRecording.setVisibility(View.INVISIBLE);
        tvTotalTime.setVisibility(View.INVISIBLE);
    }

    private void showTimeBar(long timeInMillis) {
        sbRecording.setVisibility(View.VISIBLE);
        // The maximum is in milliseconds, e.g. 90000 for 1:30, so progress values match
        // player.seekTo and the ticker's positions.
        sbRecording.setMax((int) timeInMillis);
        sbRecording.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Ticker updates call setProgress with fromUser false, so only user drags seek the
                // player and no feedback loop forms. While recording there is no player to seek.
                if (fromUser && player != null) {
                    player.seekTo(progress);
                    fixedUpdateHandlerPlayer.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        tvTotalTime.setVisibility(View.VISIBLE);
        tvTotalTime.setText(DateTimeUtils.formatTime(timeInMillis));
    }

    /**
     * Used at reset and when the ticker reports position zero.
     */
    private void resetTimeStatusText() {
        tvElapsedTime.setText(ZERO_TIME_TEXT);
        sbRecording.setProgress(0);
    }
}
