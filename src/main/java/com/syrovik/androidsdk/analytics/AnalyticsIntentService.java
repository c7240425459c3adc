/*
 * Sends the queued analytics events to the backend from an IntentService worker thread. Each run
 * first stamps every queued event with the app token the Syrovik instance holds now. It then posts
 * the queue through the shared analytics manager and blocks on a latch until the asynchronous HTTP
 * callback finishes. Sent events are removed from the queue only when the response is successful.
 */
package com.syrovik.androidsdk.analytics;

import android.app.IntentService;
import android.content.Intent;

import com.syrovik.androidsdk.Syrovik;
import com.syrovik.androidsdk.callbacks.IAnalyticsManager;
import com.syrovik.androidsdk.log.ZLog;
import com.syrovik.androidsdk.net.exceptions.ResponseException;
import com.syrovik.androidsdk.net.models.analitics.AnalyticsEventModel;
import com.syrovik.androidsdk.net.models.analitics.AnalyticsEventsListModel;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.internal.Util;

public class AnalyticsIntentService extends IntentService {

    private static final String TAG = AnalyticsIntentService.class.getSimpleName();
    private IAnalyticsManager analytics;
    /**
     * A new latch is created for each post. The callback counts it down once on success or on
     * failure, which releases the await in postData.
     */
    private CountDownLatch latch;

    public AnalyticsIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        analytics = Syrovik.getInstance(getApplicationContext()).analyticsManager();
        // Overwrites whatever token each event was given when it was queued, so every posted event
        // carries the instance's current token.
        resetToken(analytics.getEvents(), Syrovik.getInstance(getApplicationContext()).getAppToken());
        postData();
    }

    private void postData() {
        // With nothing queued, no request is made and there is no latch wait.
        if (analytics.getEvents().getEventsList().isEmpty()) {
            return;
        }

        latch = new CountDownLatch(1);

        final AnalyticsEventsListModel copy = new AnalyticsEventsListModel();
        copy.setEvents(analytics.getEvents().getEventsList());

        analytics.postEvents(copy, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                latch.countDown();
                ZLog.e(e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) {

                if (!response.isSuccessful()) {
                    // A non-2xx response is routed through onFailure so the latch is released and
                    // the error logged. The events stay queued for the next run.
                    onFailure(call, new ResponseException(response.code(), response.message()));
                    Util.closeQuietly(response);
                } else {
                    // Removes every queued event equal to one in the posted model.
                    analytics.getEvents().getEventsList().removeAll(copy.getEventsList());
                    latch.countDown();
                    Util.closeQuietly(response);
                }
            }
        });

        try {
            // Blocking here keeps the worker thread busy until the callback runs. If the thread is
            // interrupted, the interrupt is only logged and the method returns.
            latch.await();
        } catch (InterruptedException e) {
            ZLog.e(e.toString());
        }
    }

    private void resetToken(AnalyticsEventsListModel eventsList, String token) {
        for (AnalyticsEventModel model : eventsList.getEventsList()) {
            model.getTokensModel().setApplicationToken(token);
        }
    }
}
