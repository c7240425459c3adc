package com.syrovik.androidsdk.net.models.videos;

import com.syrovik.androidsdk.net.models.BaseApiModel;

import java.util.Collections;
import java.util.List;

/**
 * The subtitles of one video, in time order.
 */
public class SubtitlesModel extends BaseApiModel {

    /**
     * For videos without a transcription.
     */
    public static final SubtitlesModel EMPTY = new SubtitlesModel();

    private List<SubtitleModel> itemModels = Collections.emptyList();

    public List<SubtitleModel> getItemModels() {
        return itemModels;
    }

    public void setItemModels(List<SubtitleModel> itemModels) {
        this.itemModels = itemModels;
    }
}
