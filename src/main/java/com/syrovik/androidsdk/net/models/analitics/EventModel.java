/*
 * Holds the event-specific part of an analytics event: its type, a creation timestamp, and
 * optional media time, embed type, data size and bandwidth, written under snake_case keys. Every
 * field except the timestamp stays null or zero until its setter runs.
 */
package com.syrovik.androidsdk.net.models.analitics;

import com.google.gson.annotations.SerializedName;
import com.syrovik.androidsdk.net.models.BaseApiModel;

public class EventModel extends BaseApiModel {
    @SerializedName("time")
    private int timeSeconds = (int) (System.currentTimeMillis()/1000);
    @SerializedName("type")
    private EventType type;
    @SerializedName("media_time")
    private int mediaTime;
    @SerializedName("embed_type")
    private EventEmbedType embedType;
    @SerializedName("data_size")
    private int dataSize;
    @SerializedName("bandwidth")
    private float bandwidth;

    public int getTimeSeconds() {
        return timeSeconds;
    }

    public void setTimeSeconds(int timeSeconds) {
        this.timeSeconds = timeSeconds;
    }

    public EventType getType() {
        return type;
    }

    public void setType(EventType type) {
        this.type = type;
    }

    public int getMediaTime() {
        return mediaTime;
    }

    public void setMediaTime(int mediaTime) {
        this.mediaTime = mediaTime;
    }

    public EventEmbedType getEmbedType() {
        return embedType;
    }

    public void setEmbedType(EventEmbedType embedType) {
        this.embedType = embedType;
    }

    public int getDataSize() {
        return dataSize;
    }

    public void setDataSize(int dataSize) {
        this.dataSize = dataSize;
    }

    public float getBandwidth() {
        return bandwidth;
    }

    public void setBandwidth(float bandwidth) {
        this.bandwidth = bandwidth;
    }
}
