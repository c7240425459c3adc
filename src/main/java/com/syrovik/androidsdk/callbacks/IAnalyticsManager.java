package com.syrovik.androidsdk.callbacks;

import com.syrovik.androidsdk.net.models.analitics.AnalyticsEventModel;
import com.syrovik.androidsdk.net.models.analitics.AnalyticsEventsListModel;
import com.syrovik.androidsdk.net.services.analitics.IAnalyticsService;

/**
 * Callback interface used to post Analytics on backend
 */
public interface IAnalyticsManager extends IAnalyticsService {

    /**
     * Interface to get the list of recorded analytics events(click/touch/tap and other ) for delivery them to backend
     */
    AnalyticsEventsListModel getEvents();

    /**
     * Interface to add event into list of analytic events for delivery them to backend
     */
    void addEvent(AnalyticsEventModel event);

    /**
     * Interface to process all analytics events when application become foreground
     */
    void onBecomeForeground();

    /**
     * Interface to process all analytics events when application become background
     */
    void onBecomeBackground();

    //user interaction events

    /**
     * Interface that should be triggered when the application is initialized
     */
    void addInitAnalyticsEventToQueue();

    /**
     * Interface to add analytics event if recorder was loaded
     */
    void addEmbeddingRecorderLoadedEvent();

    /**
     * Interface to add analytics event if player was loaded
     */
    void addEmbeddingPlayerLoadedEvent();

    /**
     * Interface that should be triggered when record is starting
     */
    void addRecordStartEvent();

    /**
     * Interface that should be triggered when uploading was started after video record
     */
    void addUploadingStartEvent();

    /**
     * Interface that should be triggered when uploading was finished
     */
    void addUploadingEndEvent();

    /**
     * Interface that should be triggered when video record was ended
     */
    void addRecordEndEvent();

    /**
     * Interface that should be triggered when user selects cover for video
     */
    void addCoverSelectEvent(int coverId);

    /**
     * Interface that should be triggered when user close dialog without select cover
     */
    void addCoverSkipEvent();

    /**
     * Interface that should be triggered when video playback was started
     */
    void addPlayerStartEvent();

    /**
     * Interface that should be triggered when video playback was paused by user
     */
    void addPlayerPauseEvent();

    /**
     * Interface that should be triggered when user move seek bar in player
     */
    void addPlayerSeekEvent();

    /**
     * Interface that should be triggered when video playback was ended
     */
    void addPlayerEndEvent();

    /**
     * Interface that should be triggered when video is playing
     */
    void addPlayerPlayingEvent();
}
