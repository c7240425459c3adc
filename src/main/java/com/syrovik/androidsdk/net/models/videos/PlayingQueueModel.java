/*
 * Bundles what is needed to play one queued item: its Uri, optional subtitles, whether the Uri is
 * local, and the ExoPlayer DataSource.Factory that will read it. Unlike the other models it has no
 * JSON mappings and is filled through its constructor and setters.
 */
package com.syrovik.androidsdk.net.models.videos;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;
import com.syrovik.androidsdk.net.models.BaseApiModel;

public class PlayingQueueModel extends BaseApiModel {

    private Uri uri;
    private DataSource.Factory dataSourceFactory;
    /**
     * Only stored here; nothing in this class checks it against the Uri itself, so the caller
     * keeps the two consistent.
     */
    private boolean isUriLocal;

    public PlayingQueueModel(Uri uri, SubtitlesModel subtitlesModel, boolean isUriLocal, DataSource.Factory dataSourceFactory) {
        this.uri = uri;
        this.subtitlesModel = subtitlesModel;
        this.isUriLocal = isUriLocal;
        this.dataSourceFactory = dataSourceFactory;
    }

    public DataSource.Factory getDataSourceFactory() {
        return dataSourceFactory;
    }

    public void setDataSourceFactory(DataSource.Factory dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
    }

    public SubtitlesModel getSubtitlesModel() {
        return subtitlesModel;
    }

    public void setSubtitlesModel(SubtitlesModel subtitlesModel) {
        this.subtitlesModel = subtitlesModel;
    }

    private SubtitlesModel subtitlesModel;

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public boolean getUriLocal() {
        return isUriLocal;
    }

    public void setUriLocal(boolean uriLocal) {
        isUriLocal = uriLocal;
    }
}
