/*
 * Reports a crash by POSTing its CrashInfo as JSON to the application's "crashes" path, and the
 * response goes to the caller's callback.
 */
package com.syrovik.androidsdk.net.services.crashtracking;

import android.content.Context;

import com.google.gson.Gson;
import com.syrovik.androidsdk.net.models.crashtracking.CrashInfo;
import com.syrovik.androidsdk.net.services.BaseService;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;

public class CrashTrackingService extends BaseService {

    public CrashTrackingService(Context context, String appToken, OkHttpClient client, Gson gson) {
        super(context, appToken, client, gson);
    }

    public Call postCrashInfo(CrashInfo crashInfo, Callback callback) {
        // No interface covers this method, so the Rx wrapper depends on this concrete class.
        return httpPostJson("crashes", crashInfo, callback);
    }
}
