/*
 * Sends a batch of analytics events as one JSON POST to the application's "analytics" path, and
 * the response goes to the caller's OkHttp callback.
 */
package com.syrovik.androidsdk.net.services.analitics;

import android.content.Context;

import com.google.gson.Gson;
import com.syrovik.androidsdk.net.models.analitics.AnalyticsEventsListModel;
import com.syrovik.androidsdk.net.services.BaseService;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;

public class AnalyticsService extends BaseService implements IAnalyticsService {

    public AnalyticsService(Context context, String appToken, OkHttpClient client, Gson gson) {
        super(context, appToken, client, gson);
    }

    @Override
    public Call postEvents(AnalyticsEventsListModel events, Callback callback) {
        // The whole list model becomes a single request body.
        return httpPostJson("analytics", events, callback);
    }
}
