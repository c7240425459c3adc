package com.syrovik.androidsdk.net.models.videos;

import com.google.gson.annotations.SerializedName;
import com.syrovik.androidsdk.net.models.BaseApiModel;

import java.util.List;

/**
 * A stream's transcription: its words and, at the same index, when each is spoken.
 */
public class AudioTranscriptionModel extends BaseApiModel {
    @SerializedName("words")
    private List<String> words;
    @SerializedName("times")
    private List<TimesModel> times;

    public List<String> getWords() {
        return words;
    }

    public List<TimesModel> getTimes() {
        return times;
    }
}
