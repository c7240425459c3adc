/*
 * Groups the four parts of an analytics event under the JSON keys tokens, client, media and event.
 * Each part is created with the instance and has no setter, so a part can only be changed through
 * the object its getter returns.
 */
package com.syrovik.androidsdk.net.models.analitics;

import com.google.gson.annotations.SerializedName;
import com.syrovik.androidsdk.net.models.BaseApiModel;

public class AnalyticsEventModel extends BaseApiModel {
    @SerializedName("tokens")
    private final TokensModel tokensModel = new TokensModel();
    @SerializedName("client")
    private final ClientModel clientModel = new ClientModel();
    @SerializedName("media")
    private final MediaModel mediaModel = new MediaModel();
    @SerializedName("event")
    private final EventModel eventModel = new EventModel();

    public TokensModel getTokensModel() {
        return tokensModel;
    }

    public ClientModel getClientModel() {
        return clientModel;
    }

    public MediaModel getMediaModel() {
        return mediaModel;
    }

    public EventModel getEventModel() {
        return eventModel;
    }
}
