/*
 * Plays a queue of videos with ExoPlayer, built from either local Uris or video tokens in the
 * arguments. For tokens, a background chain gets a session, builds a playback URL for each token,
 * and turns each video's audio transcription into subtitles. It then pairs URLs and subtitles by
 * position into queue items, optionally preloading them into a disk cache, and starts playback on
 * the main thread. startPlaying takes one item off the queue, and each STATE_ENDED event starts
 * the next one. The player is made in loadConfigs, bound to views in initViews, and released with
 * the cache in onDestroyView. Player events become analytics events and calls on the callback
 * taken from PlayerConfig.
 */
package com.syrovik.androidsdk.ui.fragments;

import android.Manifest;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.CacheUtil;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.syrovik.androidsdk.R;
import com.syrovik.androidsdk.callbacks.IPlayerCallback;
import com.syrovik.androidsdk.log.ZLog;
import com.syrovik.androidsdk.net.ZUrlHelper;
import com.syrovik.androidsdk.net.models.videos.PlayingQueueModel;
import com.syrovik.androidsdk.net.models.videos.SubtitleModel;
import com.syrovik.androidsdk.net.models.videos.SubtitlesModel;
import com.syrovik.androidsdk.net.models.videos.TimesModel;
import com.syrovik.androidsdk.player.PlayerConfig;
import com.syrovik.androidsdk.widgets.PlayerHolderView;
import com.syrovik.androidsdk.widgets.SubtitleView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class VideoPlayerFragment extends BaseActionFragment<IPlayerCallback> implements AnalyticsListener {

    public static final String TAG = VideoPlayerFragment.class.getSimpleName();

    private PlayerHolderView playerView;

    private SubtitleView subtitleView;

    private SimpleExoPlayer player;

    private PlayerConfig playerConfig;

    /**
     * Made lazily by getCache and released in onDestroyView; the same instance backs caching data
     * sources and preloading.
     */
    private SimpleCache cache;

    /**
     * FIFO of pending items; startPlaying removes the head, and the token loader replaces the
     * whole queue.
     */
    private Queue<PlayingQueueModel> playingQueue = new LinkedList<>();

    private ProgressBar pbProgress;

    /**
     * Token-loading subscription, disposed in onStop.
     */
    private Disposable queueLoader;

    /**
     * Tokens are played in the order given. Only ARG_VIDEO_TOKEN is set, so the token branch of
     * prepareQueueAndStartPlaying runs.
     */
    public static VideoPlayerFragment getInstance(String... tokens) {
        VideoPlayerFragment fragment = new VideoPlayerFragment();

        Bundle args = new Bundle();
        args.putStringArray("ARG_VIDEO_TOKEN", tokens);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Local Uris are read with FileDataSourceFactory and have no subtitles.
     */
    public static VideoPlayerFragment getInstance(Uri... paths) {
        VideoPlayerFragment fragment = new VideoPlayerFragment();

        Bundle args = new Bundle();
        args.putParcelableArray("ARG_PATH", paths);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_video_player;
    }

    @Override
    protected String[] getNeededPermissionsList() {
        return new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    @Override
    protected int getRationaleMessageId() {
        return R.string.player_permission_rationale;
    }

    @Override
    protected void onPermissionsGranted() {
        super.onPermissionsGranted();
        // Queue building and playback start only after the permissions are granted.
        prepareQueueAndStartPlaying();
    }

    @Override
    protected void loadConfigs() {
        super.loadConfigs();
        playerConfig = syrovik.getPlayerConfig();

        TrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory();
        TrackSelector trackSelector =
                new DefaultTrackSelector(videoTrackSelectionFactory);

        // playWhenReady is true, so each item prepared by startPlaying starts playing without a
        // further call.
        player = ExoPlayerFactory.newSimpleInstance(getActivity(), trackSelector);
        player.addAnalyticsListener(this);
        player.setPlayWhenReady(true);

        // Replaces any callback set earlier with the one from the player config.
        callback = playerConfig.getCallback();
    }

    @Override
    protected void initViews() {
        super.initViews();

        playerView = root.findViewById(R.id.player_holder_view);
        // Uses player and playerConfig from loadConfigs, so this must run after loadConfigs.
        playerView.setPlayer(player);

        subtitleView = root.findViewById(R.id.subtitle_view);
        subtitleView.setPlayer(player);

        pbProgress = root.findViewById(R.id.pb_progress);

        if (playerConfig.isMuted()) {
            // Applied once at view setup when the config asks for a muted start.
            playerView.switchMute();
        }
        analyticsManager.addEmbeddingPlayerLoadedEvent();
    }

    @Override
    public void onResume() {
        super.onResume();
        playerView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        playerView.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops resolving and preloading the queue; onStart prepares it again.
        if (queueLoader != null)
            queueLoader.dispose();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The player made with this view goes with it, and so does the cache its queue reads,
        // which frees the cache's directory for a later instance. getCache makes a new one on demand.
        player.removeAnalyticsListener(this);
        player.release();
        releaseCache();
    }

    @Override
    public void onSeekStarted(EventTime eventTime) {
        analyticsManager.addPlayerSeekEvent();
        if (callback != null) {
            // Passes the playback position in milliseconds at which the seek began.
            callback.seek(eventTime.eventPlaybackPositionMs);
        }
    }

    @Override
    public void onPlayerStateChanged(EventTime eventTime, boolean playWhenReady, int playbackState) {
        // On end, the next item starts before paused and then ended reach the callback; with an
        // empty queue nothing more plays.
        if (playbackState == Player.STATE_ENDED) {
            analyticsManager.addPlayerEndEvent();
            startPlaying();
            if (callback != null) {
                callback.paused();
                callback.ended();
            }
        } else if (playbackState == Player.STATE_READY && playWhenReady) {
            analyticsManager.addPlayerStartEvent();
            if (callback != null) {
                callback.playing();
            }
        } else if (!playWhenReady) {
            analyticsManager.addPlayerPauseEvent();
            if (callback != null) {
                callback.paused();
            }
        }
    }

    @Override
    public void onPlayerError(EventTime eventTime, ExoPlaybackException error) {
        if (callback != null) {
            callback.error(error);
        }
    }

    private void prepareQueueAndStartPlaying() {
        Bundle args = getArguments();
        if (args == null) {
            return;
        }

        // Local paths take priority over tokens; each becomes a queue item without subtitles, and
        // playback starts right away.
        Parcelable[] paths = args.getParcelableArray("ARG_PATH");
        if (paths != null) {
            for (Parcelable path : paths) {
                playingQueue.add(new PlayingQueueModel((Uri) path, null, true, new FileDataSourceFactory()));
            }
            startPlaying();
            return;
        }

        String[] videoTokens = args.getStringArray("ARG_VIDEO_TOKEN");
        if (videoTokens != null) {
            showProgress(true);
            // zip pairs the nth URL with the nth subtitles, so both streams must emit in token
            // order; the URLs are built only after the session yields its token.
            queueLoader = Observable.zip(syrovik.getAuthRepository().getSession()
                            .toObservable()
                            .flatMap(sessionModel -> Observable.fromArray(videoTokens)
                                    .map(videoToken -> Uri.parse(ZUrlHelper.preparePlaybackUrl(
                                                    syrovik.getAppToken(),
                                                    videoToken,
                                                    playerConfig.getExtraArgs(),
                                                    syrovik.getSessionKey(),
                                                    sessionModel.getToken())
                                            .build()
                                            .toString()))),
                    Observable.fromArray(videoTokens)
                            // keeps the token order so subtitles are zipped with their own video
                            .concatMap(videoToken -> syrovik.apiRx().videos().get(videoToken).toObservable())
                            .flatMap(videoModel -> {
                                // Subtitles are built only when the whole chain down to the
                                // transcription words exists; otherwise the item gets
                                // SubtitlesModel.EMPTY.
                                if (videoModel != null && videoModel.getOriginalStream() != null && videoModel.getOriginalStream().getAudioTranscription() != null && videoModel.getOriginalStream().getAudioTranscription().getWords() != null) {
                                    List<String> words = videoModel.getOriginalStream().getAudioTranscription().getWords();
                                    List<TimesModel> times = videoModel.getOriginalStream().getAudioTranscription().getTimes();
                                    // Words and times are paired by index. A word containing "."
                                    // gets a null word and is dropped by the filter, so words [hi,
                                    // there., you] with three times give subtitles for hi and you
                                    // only.
                                    return Observable.zip(Observable.fromIterable(words), Observable.fromIterable(times), (word, time) -> {
                                        if (word.contains(".")) {
                                            return new SubtitleModel(null, time.getStart(), time.getEnd());
                                        } else {
                                            return new SubtitleModel(word, time.getStart(), time.getEnd());
                                        }
                                    }).filter(subtitleModel -> subtitleModel.getWord() != null).toList().map(subtitleModels -> {
                                        SubtitlesModel subtitlesModel = new SubtitlesModel();
                                        subtitlesModel.setItemModels(subtitleModels);
                                        return subtitlesModel;
                                    }).toObservable();
                                } else {
                                    return Observable.just(SubtitlesModel.EMPTY);
                                }
                            })
                    , (uri, subtitles) -> {
                        DataSource.Factory factory;
                        // Plain HTTP is used only when both caching and preloading are off;
                        // preloading needs the cache-backed factory because CacheUtil writes into
                        // getCache.
                        if (!playerConfig.isCachingEnabled() && !playerConfig.shouldPreload()) {
                            factory = new DefaultHttpDataSourceFactory("Syrovik");
                        } else {
                            factory = new CacheDataSourceFactory(getCache(), new DefaultHttpDataSourceFactory("Syrovik"));
                        }
                        return new PlayingQueueModel(uri, subtitles, false, factory);
                    })
                    .toList()
                    .map(LinkedList::new)
                    .map(queue -> {
                        playingQueue = queue;
                        if (playerConfig.shouldPreload()) {
                            // Blocking: caches the first part of every video before playback starts.
                            for (PlayingQueueModel model : playingQueue) {
                                // Caches the first 2048000 bytes from position 0 of each item,
                                // read through that item's own data source.
                                DataSpec dataSpec = new DataSpec(model.getUri(), 0, 2048000, null);
                                CacheUtil.cache(dataSpec, getCache(), model.getDataSourceFactory().createDataSource(), null, null);
                            }
                        }
                        return queue;
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(videoModels -> startPlaying(), throwable -> {
                        ZLog.e(throwable);
                        if (callback != null) {
                            callback.error(throwable);
                        }
                        new AlertDialog.Builder(getContext())
                                .setMessage(R.string.player_error)
                                .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> dialogInterface.dismiss())
                                .show();
                        showProgress(false);
                    });
        }
    }

    private void showProgress(boolean show) {
        pbProgress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void startPlaying() {
        // poll returns null on an empty queue, in which case nothing happens.
        PlayingQueueModel item = playingQueue.poll();
        if (item != null) {
            showProgress(true);
            subtitleView.setSubSource(item.getSubtitlesModel());
            // Resets the position but keeps player state; the progress bar shown above is hidden
            // again before the method returns.
            player.prepare(new ExtractorMediaSource.Factory(item.getDataSourceFactory()).createMediaSource(item.getUri()), true, false);
            if (callback != null) {
                callback.readyToPlay();
            }
            showProgress(false);
        }
    }

    private SimpleCache getCache() {
        // Built once with an LRU evictor bounded by the configured max cache size, then reused
        // until releaseCache.
        if (cache == null) {
            LeastRecentlyUsedCacheEvictor evictor = new LeastRecentlyUsedCacheEvictor(playerConfig.getCacheConfig().getMaxCacheSize());
            cache = new SimpleCache(playerConfig.getCacheConfig().getCacheRoot(), evictor);
        }
        return cache;
    }

    private void releaseCache() {
        if (cache != null) {
            cache.release();
            // Cleared so a later getCache builds a fresh instance.
            cache = null;
        }
    }
}
