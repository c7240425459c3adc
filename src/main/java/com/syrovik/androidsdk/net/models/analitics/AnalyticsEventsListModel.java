package com.syrovik.androidsdk.net.models.analitics;

import com.google.gson.annotations.SerializedName;
import com.syrovik.androidsdk.net.models.BaseApiModel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The queue of analytics events, posted as {"events": [...]}. Events are queued on the main thread
 * and posted from a worker, so the list is safe to read and change from both.
 */
public class AnalyticsEventsListModel extends BaseApiModel {
    @SerializedName("events")
    private List<AnalyticsEventModel> events = new CopyOnWriteArrayList<>();

    public List<AnalyticsEventModel> getEventsList() {
        return events;
    }

    /**
     * Takes a copy, so later changes of the given list do not show here.
     */
    public void setEvents(List<AnalyticsEventModel> events) {
        this.events = new CopyOnWriteArrayList<>(events);
    }
}
