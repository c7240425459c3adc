package com.syrovik.androidsdk.net.models;

import com.google.gson.annotations.SerializedName;
import com.syrovik.androidsdk.net.models.videos.StreamModel;
import com.syrovik.androidsdk.net.models.videos.VideoModel;

/**
 * A video created for live streaming, with the stream it is to receive.
 */
public class VideoReadyForStreamingModel extends BaseApiModel {
    @SerializedName("video")
    private VideoModel videoModel;
    @SerializedName("stream")
    private StreamModel streamModel;

    public VideoModel getVideoModel() {
        return videoModel;
    }

    public StreamModel getStreamModel() {
        return streamModel;
    }
}
