/*
 * Collects analytics events in memory and, while the app is in the foreground, starts
 * AnalyticsIntentService on a fixed cycle to ship them. Each add method builds an
 * AnalyticsEventModel with its event type and, apart from the init event, an embed type of
 * recorder or player. It passes the event to addEvent, which stamps the app token and appends it
 * to the shared list. The service later reads that list through getEvents, sends it via postEvents
 * and prunes the delivered events. onBecomeForeground starts a self-rescheduling runnable on a
 * main-looper handler, and onBecomeBackground cancels it.
 */
package com.syrovik.androidsdk.analytics;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.syrovik.androidsdk.callbacks.IAnalyticsManager;
import com.syrovik.androidsdk.net.models.analitics.AnalyticsEventModel;
import com.syrovik.androidsdk.net.models.analitics.AnalyticsEventsListModel;
import com.syrovik.androidsdk.net.models.analitics.EventEmbedType;
import com.syrovik.androidsdk.net.models.analitics.EventType;
import com.syrovik.androidsdk.net.services.analitics.IAnalyticsService;

import okhttp3.Call;
import okhttp3.Callback;

public class AnalyticsManager implements IAnalyticsManager {

    private Context context;
    /**
     * Single queue shared with AnalyticsIntentService, which reads it, posts it and removes
     * delivered events from it.
     */
    private AnalyticsEventsListModel events;
    private Handler analyticsHandler;
    /**
     * Delay in milliseconds, used both before the first upload run and between later runs.
     */
    private static final long EVENTS_POST_DELAY = 5000;
    private IAnalyticsService analyticsService;
    private String appToken;

    public AnalyticsManager(Context context, IAnalyticsService analyticsService, String appToken) {
        this.context = context.getApplicationContext();
        this.events = new AnalyticsEventsListModel();
        // Bound to the main looper, so the periodic runnable runs on the UI thread whichever
        // thread calls onBecomeForeground.
        this.analyticsHandler = new Handler(Looper.getMainLooper());
        this.analyticsService = analyticsService;
        // Fixed at construction. It is used both to stamp new events and to decide whether uploads
        // start at all.
        this.appToken = appToken;
    }

    //user interaction events
    @Override
    public void addInitAnalyticsEventToQueue() {
        AnalyticsEventModel initEvent = new AnalyticsEventModel();
        // The init event sets only a type; unlike the other event builders, it gets no embed type.
        initEvent.getEventModel().setType(EventType.INIT_APPLICATION);

        addEvent(initEvent);
    }

    @Override
    public void addEmbeddingRecorderLoadedEvent() {
        AnalyticsEventModel recorderLoadedEvent = new AnalyticsEventModel();
        recorderLoadedEvent.getEventModel().setType(EventType.EMBEDDING_LOADED);
        recorderLoadedEvent.getEventModel().setEmbedType(EventEmbedType.RECORDER);

        addEvent(recorderLoadedEvent);
    }

    @Override
    public void addEmbeddingPlayerLoadedEvent() {
        AnalyticsEventModel playerLoadedEvent = new AnalyticsEventModel();
        playerLoadedEvent.getEventModel().setType(EventType.EMBEDDING_LOADED);
        playerLoadedEvent.getEventModel().setEmbedType(EventEmbedType.PLAYER);

        addEvent(playerLoadedEvent);
    }

    @Override
    public void addRecordStartEvent() {
        AnalyticsEventModel recordStartEvent = new AnalyticsEventModel();
        recordStartEvent.getEventModel().setType(EventType.RECORD_START);
        recordStartEvent.getEventModel().setEmbedType(EventEmbedType.RECORDER);

        addEvent(recordStartEvent);
    }

    @Override
    public void addUploadingStartEvent() {
        AnalyticsEventModel uploadingStartEvent = new AnalyticsEventModel();
        uploadingStartEvent.getEventModel().setType(EventType.UPLOADING_START);
        uploadingStartEvent.getEventModel().setEmbedType(EventEmbedType.RECORDER);

        addEvent(uploadingStartEvent);
    }

    @Override
    public void addUploadingEndEvent() {
        AnalyticsEventModel uploadingEndEvent = new AnalyticsEventModel();
        uploadingEndEvent.getEventModel().setType(EventType.UPLOADING_END);
        uploadingEndEvent.getEventModel().setEmbedType(EventEmbedType.RECORDER);

        addEvent(uploadingEndEvent);
    }

    @Override
    public void addRecordEndEvent() {
        AnalyticsEventModel recordEndEvent = new AnalyticsEventModel();
        recordEndEvent.getEventModel().setType(EventType.RECORD_END);
        recordEndEvent.getEventModel().setEmbedType(EventEmbedType.RECORDER);

        addEvent(recordEndEvent);
    }

    @Override
    public void addCoverSelectEvent(int coverId) {
        AnalyticsEventModel coverSelectEvent = new AnalyticsEventModel();
        coverSelectEvent.getEventModel().setType(EventType.COVER_SELECT);
        coverSelectEvent.getEventModel().setEmbedType(EventEmbedType.RECORDER);
        // The cover id is carried in the event model's dataSize field.
        coverSelectEvent.getEventModel().setDataSize(coverId);

        addEvent(coverSelectEvent);
    }

    @Override
    public void addCoverSkipEvent() {
        AnalyticsEventModel coverSkipEvent = new AnalyticsEventModel();
        coverSkipEvent.getEventModel().setType(EventType.COVER_SKIP);
        coverSkipEvent.getEventModel().setEmbedType(EventEmbedType.RECORDER);

        addEvent(coverSkipEvent);
    }

    @Override
    public void addPlayerStartEvent() {
        AnalyticsEventModel playerStartEvent = new AnalyticsEventModel();
        playerStartEvent.getEventModel().setType(EventType.PLAY_START);
        playerStartEvent.getEventModel().setEmbedType(EventEmbedType.PLAYER);

        addEvent(playerStartEvent);
    }

    @Override
    public void addPlayerPauseEvent() {
        AnalyticsEventModel playerPauseEvent = new AnalyticsEventModel();
        playerPauseEvent.getEventModel().setType(EventType.PLAY_PAUSE);
        playerPauseEvent.getEventModel().setEmbedType(EventEmbedType.PLAYER);

        addEvent(playerPauseEvent);
    }

    @Override
    public void addPlayerSeekEvent() {
        AnalyticsEventModel playerSeekEvent = new AnalyticsEventModel();
        playerSeekEvent.getEventModel().setType(EventType.PLAY_SEEK);
        playerSeekEvent.getEventModel().setEmbedType(EventEmbedType.PLAYER);

        addEvent(playerSeekEvent);
    }

    @Override
    public void addPlayerEndEvent() {
        AnalyticsEventModel playerEndEvent = new AnalyticsEventModel();
        playerEndEvent.getEventModel().setType(EventType.PLAY_END);
        playerEndEvent.getEventModel().setEmbedType(EventEmbedType.PLAYER);

        addEvent(playerEndEvent);
    }

    @Override
    public void addPlayerPlayingEvent() {
        AnalyticsEventModel playerPlayingEvent = new AnalyticsEventModel();
        playerPlayingEvent.getEventModel().setType(EventType.PLAY_PLAYING);
        playerPlayingEvent.getEventModel().setEmbedType(EventEmbedType.PLAYER);

        addEvent(playerPlayingEvent);
    }

    @Override
    public void addEvent(AnalyticsEventModel event) {
        // Stamps the token given at construction. The service overwrites it with the Syrovik
        // instance's token before posting.
        event.getTokensModel().setApplicationToken(appToken);
        events.getEventsList().add(event);
    }

    @Override
    public void onBecomeForeground() {
        // Each call starts a new chain of runs. Calling it twice without onBecomeBackground in
        // between leaves two chains running, each starting the service.
        analyticsHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A null or empty token skips starting the service, but the chain below still
                // reschedules itself.
                if (!TextUtils.isEmpty(appToken)) {
                    context.startService(new Intent(context, AnalyticsIntentService.class));
                }
                // Reposting this same runnable gives a 5000 ms cycle. For example, runs happen 5
                // s, 10 s and 15 s after foregrounding, and so on until the callbacks are removed.
                analyticsHandler.postDelayed(this, EVENTS_POST_DELAY);
            }
        }, EVENTS_POST_DELAY);
    }

    @Override
    public void onBecomeBackground() {
        // Passing null removes every pending callback and message on this handler, which stops the
        // upload chain. Events already queued stay in memory.
        analyticsHandler.removeCallbacksAndMessages(null);
    }

    //events service requests
    @Override
    public Call postEvents(AnalyticsEventsListModel events, Callback callback) {
        // Delegates to the injected service; the returned Call can be used to cancel the request.
        return analyticsService.postEvents(events, callback);
    }

    @Override
    public AnalyticsEventsListModel getEvents() {
        // Returns the live queue object itself, so callers that change its list, as the service
        // does, change the queue directly.
        return events;
    }
}
