/*
 * Holds the tokens that tie an analytics event to an application, a video and a stream, written as
 * application_token, video_token and stream_token. Each token is null until its setter runs. A
 * Gson instance built without serializeNulls leaves unset tokens out of the JSON.
 */
package com.syrovik.androidsdk.net.models.analitics;

import com.google.gson.annotations.SerializedName;
import com.syrovik.androidsdk.net.models.BaseApiModel;

public class TokensModel extends BaseApiModel {
    @SerializedName("application_token")
    private String applicationToken;
    @SerializedName("video_token")
    private String videoToken;
    @SerializedName("stream_token")
    private String streamToken;

    public String getApplicationToken() {
        return applicationToken;
    }

    public void setApplicationToken(String applicationToken) {
        this.applicationToken = applicationToken;
    }

    public String getVideoToken() {
        return videoToken;
    }

    public void setVideoToken(String videoToken) {
        this.videoToken = videoToken;
    }

    public String getStreamToken() {
        return streamToken;
    }

    public void setStreamToken(String streamToken) {
        this.streamToken = streamToken;
    }
}
