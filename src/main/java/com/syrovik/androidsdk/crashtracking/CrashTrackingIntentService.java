package com.syrovik.androidsdk.crashtracking;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.syrovik.androidsdk.Syrovik;
import com.syrovik.androidsdk.log.ZLog;
import com.syrovik.androidsdk.net.ZHttpClient;
import com.syrovik.androidsdk.net.models.crashtracking.CrashInfo;
import com.syrovik.androidsdk.net.services.crashtracking.CrashTrackingService;
import com.syrovik.androidsdk.net.services.crashtracking.CrashTrackingServiceRx;
import com.syrovik.androidsdk.net.services.crashtracking.ICrashTrackingServiceRx;

/**
 * Posts crash reports off the main thread. IntentService handles each start request in turn on its
 * worker thread.
 */
public class CrashTrackingIntentService extends IntentService {

    private static final String ARG_CRASH_INFO = "ARG_CRASH_INFO";

    private static final String TAG = CrashTrackingIntentService.class.getSimpleName();

    private ICrashTrackingServiceRx crashTrackingService;

    public CrashTrackingIntentService(){
        super(TAG);
    }

    /**
     * Starts this service to post the given crash info to the server.
     * @param context
     * @param crashInfo - must not be null
     */
    public static void postCrashInfo(Context context, CrashInfo crashInfo){
        // Each call queues a separate intent, and the report travels inside it as an extra.
        context.startService(new Intent(context, CrashTrackingIntentService.class)
                .putExtra(ARG_CRASH_INFO, crashInfo));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        initService(getApplicationContext());

        // The extra is read with getSerializableExtra, so CrashInfo has to travel as a
        // Serializable.
        final CrashInfo crashInfo = (CrashInfo) intent.getSerializableExtra(ARG_CRASH_INFO);
        // The post is awaited on this worker thread, so the service stops only once it is done. A
        // failed post is only logged. Nothing retries it.
        crashTrackingService.postCrashInfo(crashInfo)
             .doOnComplete(() -> ZLog.d("Crash info successfully posted:%s", crashInfo.toString()))
             .doOnError(e -> ZLog.e(e, "Error during sending debug request."))
             .onErrorComplete()
             .blockingAwait();
    }

    /**
     * Builds the client once per service instance. Later intents handled by the same instance
     * reuse it.
     */
    private void initService(Context context){
        if (crashTrackingService == null) {
            Gson gson = new Gson();
            CrashTrackingService service = new CrashTrackingService(context, Syrovik.getInstance(context).getAppToken(), ZHttpClient.getDefaultClient(context), gson);
            crashTrackingService = new CrashTrackingServiceRx(service, gson);
        }
    }
}
