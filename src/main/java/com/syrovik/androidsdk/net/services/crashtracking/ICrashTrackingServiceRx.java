/*
 * Reactive contract for crash reporting: the returned Completable sends the report once it is
 * subscribed.
 */
package com.syrovik.androidsdk.net.services.crashtracking;

import com.syrovik.androidsdk.net.models.crashtracking.CrashInfo;

import io.reactivex.Completable;

public interface ICrashTrackingServiceRx {

    Completable postCrashInfo(CrashInfo crashInfo);
}
