package com.syrovik.androidsdk.net.models.videos;

import com.google.gson.annotations.SerializedName;
import com.syrovik.androidsdk.net.models.BaseApiModel;

/**
 * Start and end of one transcribed word, in seconds from the start of the video.
 */
public class TimesModel extends BaseApiModel {
    @SerializedName("start")
    private double start;
    @SerializedName("end")
    private double end;

    public double getStart() {
        return start;
    }

    public double getEnd() {
        return end;
    }
}
