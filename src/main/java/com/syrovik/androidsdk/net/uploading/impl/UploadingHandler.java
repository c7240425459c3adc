package com.syrovik.androidsdk.net.uploading.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.syrovik.androidsdk.Syrovik;
import com.syrovik.androidsdk.callbacks.IUploadingCallback;
import com.syrovik.androidsdk.db.IDatabase;
import com.syrovik.androidsdk.db.IRecordingInfoDao;
import com.syrovik.androidsdk.db.impl.room.models.RecordingInfo;
import com.syrovik.androidsdk.log.ZLog;
import com.syrovik.androidsdk.net.models.videos.VideoModel;
import com.syrovik.androidsdk.net.services.streams.StreamsServiceRx;
import com.syrovik.androidsdk.net.services.videos.VideosServiceRx;
import com.syrovik.androidsdk.net.uploading.IUploadingHandler;
import com.syrovik.androidsdk.net.uploading.UploadingConfig;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Uploads a recording in steps: queue it, create its video (once), send the file and the cover
 * shot, then ask for the video's state until it is processed, when it leaves the queue. Each step
 * is told to the handler's callbacks (the uploading service's notifications) and to the app's
 * IUploadingCallback, the recorder config's callback, on the main thread.
 */
public class UploadingHandler implements IUploadingHandler {

    private static UploadingHandler instance;

    private final Context context;
    private final IRecordingInfoDao dao;
    private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private VideosServiceRx videos;
    private StreamsServiceRx streams;
    private UploadingConfig config = UploadingConfig.DEFAULT;
    /**
     * Uploads and status checks under way; the queue counts as empty when it drops to 0.
     */
    private int running;

    private UploadingHandler(Context context, IDatabase db) {
        this.context = context.getApplicationContext();
        this.dao = db.recordingInfoDao();
    }

    /**
     * One handler per process, so callbacks and the config outlive a change of app token; the
     * services are those of the latest token.
     */
    public static synchronized UploadingHandler getInstance(Context context, IDatabase db,
                                                            VideosServiceRx videos, StreamsServiceRx streams) {
        if (instance == null) {
            instance = new UploadingHandler(context, db);
        }
        instance.videos = videos;
        instance.streams = streams;
        return instance;
    }

    @Override
    public UploadingConfig getConfig() {
        return config;
    }

    @Override
    public void setConfig(UploadingConfig config) {
        this.config = config == null ? UploadingConfig.DEFAULT : config;
    }

    @Override
    public void addUploadingCallback(Callback callback) {
        callbacks.add(callback);
    }

    @Override
    public void removeUploadingCallback(Callback callback) {
        callbacks.remove(callback);
    }

    @Override
    public void uploadNow(RecordingInfo recordingInfo) {
        UploadingService.runForeground(context);
        running++;
        recordingInfo.setFailed(false);
        save(recordingInfo).subscribe(
                info -> video(info).subscribe(video -> uploadFile(info, video), e -> fail(info, e)),
                e -> fail(recordingInfo, e));
    }

    @Override
    public void checkStatusNow(RecordingInfo recordingInfo) {
        UploadingService.runForeground(context);
        running++;
        recordingInfo.setFailed(false);
        dao.update(recordingInfo).subscribe(() -> checkStatus(recordingInfo), e -> fail(recordingInfo, e));
    }

    @Override
    public void schedule(RecordingInfo recordingInfo) {
        mainHandler.postDelayed(() -> {
            if (recordingInfo.isUploaded()) {
                checkStatusNow(recordingInfo);
            } else {
                uploadNow(recordingInfo);
            }
        }, config.getTryLaterDelay());
    }

    /**
     * A new recording is added to the queue and read back for the id the database gave it; a
     * queued one is updated.
     */
    private Single<RecordingInfo> save(RecordingInfo info) {
        if (info.getId() != 0) {
            return dao.update(info).toSingleDefault(info);
        }
        String path = info.getRecording().getAbsolutePath();
        return dao.add(info).andThen(dao.getAll()
                .filter(row -> row.getRecording() != null && path.equals(row.getRecording().getAbsolutePath()))
                .lastOrError());
    }

    /**
     * The recording's video: created and its token saved on the first try, fetched on a retry.
     */
    private Single<VideoModel> video(RecordingInfo info) {
        if (info.getToken() != null) {
            return videos.get(info.getToken()).observeOn(AndroidSchedulers.mainThread());
        }
        return videos.create(info.getExtraArgs())
                .flatMap(video -> {
                    info.setToken(video.getToken());
                    return dao.update(info).toSingleDefault(video);
                });
    }

    private void uploadFile(RecordingInfo info, VideoModel video) {
        for (Callback callback : callbacks) callback.uploadingStarted(info);
        IUploadingCallback app = appCallback();
        if (app != null) app.uploadingStarted(info.getToken());
        long total = info.getRecording().length();
        videos.upload(info.getToken(), info.getRecording())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(written -> {
                    for (Callback callback : callbacks) callback.uploadProgress(info, written, total);
                    IUploadingCallback listener = appCallback();
                    if (listener != null) listener.uploadProgress(info.getToken(), info.getRecording(), written, total);
                }, e -> fail(info, e), () -> attachCoverShot(info, video));
    }

    /**
     * The cover shot goes to the video's default stream; the recording counts as uploaded once
     * both are sent, so a retry after this point only follows the processing.
     */
    private void attachCoverShot(RecordingInfo info, VideoModel video) {
        Completable cover = info.getCoverShot() == null || video.getDefaultStream() == null
                ? Completable.complete()
                : streams.attachImage(info.getToken(), video.getDefaultStream().getToken(), info.getCoverShot());
        cover.andThen(Completable.defer(() -> {
                    info.setUploaded(true);
                    return dao.update(info);
                }))
                .subscribe(() -> {
                    for (Callback callback : callbacks) callback.uploaded(info);
                    Syrovik.getInstance(context).analyticsManager().addUploadingEndEvent();
                    IUploadingCallback app = appCallback();
                    if (app != null) app.uploaded(info.getRecording().getAbsolutePath(), info.getToken());
                    checkStatus(info);
                }, e -> fail(info, e));
    }

    /**
     * Asks for the video every statusCheckInterval until it is processed (READY) or has failed.
     */
    private void checkStatus(RecordingInfo info) {
        videos.get(info.getToken())
                .repeatWhen(done -> done.delay(config.getStatusCheckInterval(), TimeUnit.MILLISECONDS))
                .takeUntil(video -> VideoModel.STATUS_READY.equals(video.getStateString())
                        || VideoModel.STATUS_FAILED.equals(video.getStateString()))
                .distinctUntilChanged(VideoModel::getStateString)
                .filter(video -> video.getStateString() != null)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(video -> onState(info, video.getStateString()), e -> fail(info, e));
    }

    private void onState(RecordingInfo info, String state) {
        IUploadingCallback app = appCallback();
        switch (state) {
            case VideoModel.STATUS_VERIFIED:
                info.setVerified(true);
                dao.update(info).subscribe(() -> { }, ZLog::e);
                for (Callback callback : callbacks) callback.verified(info);
                if (app != null) app.verified(info.getToken());
                break;
            case VideoModel.STATUS_PROCESSING:
                for (Callback callback : callbacks) callback.processing(info);
                if (app != null) app.processing(info.getToken());
                break;
            case VideoModel.STATUS_READY:
                info.setProcessed(true);
                dao.delete(info).subscribe(() -> {
                    for (Callback callback : callbacks) callback.processed(info);
                    IUploadingCallback listener = appCallback();
                    if (listener != null) listener.processed(info.getToken());
                    finished();
                }, e -> fail(info, e));
                break;
            case VideoModel.STATUS_FAILED:
                fail(info, new IOException("Processing of video " + info.getToken() + " failed"));
                break;
            default:
                break;
        }
    }

    /**
     * The recording stays queued, marked failed, for a retry.
     */
    private void fail(RecordingInfo info, Throwable e) {
        ZLog.e(e);
        info.setFailed(true);
        dao.update(info).onErrorComplete().subscribe(() -> {
            for (Callback callback : callbacks) callback.error(info, e);
            IUploadingCallback app = appCallback();
            if (app != null) app.error(e);
            finished();
        });
    }

    private void finished() {
        if (running > 0 && --running == 0) {
            for (Callback callback : callbacks) callback.onEmptyQueue();
        }
    }

    private IUploadingCallback appCallback() {
        return Syrovik.getInstance(context).getRecorderConfig().getCallback();
    }
}
