/*
 * Contract for posting analytics events; the returned Call lets the caller cancel the enqueued
 * request.
 */
package com.syrovik.androidsdk.net.services.analitics;

import com.syrovik.androidsdk.net.models.analitics.AnalyticsEventsListModel;

import okhttp3.Call;
import okhttp3.Callback;

public interface IAnalyticsService {

    Call postEvents(AnalyticsEventsListModel events, Callback callback);
}
