/*
 * Tests the SDK's analytics and crash reporting against an SdkBackEnd server started on a free
 * port for each test. setUp resets the SDK and builds a Syrovik with an app token, after which the
 * event queue holds one start event. runServiceStartedWithin advances the looper, checks which
 * service the SDK asked to start, and runs that service by hand. The server records the posted
 * analytics and crash reports. The crash test sets its own default uncaught-exception handler
 * before building the SDK, so it can check what reaches the handler behind the SDK's.
 */
package com.syrovik.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syrovik.androidsdk.analytics.AnalyticsIntentService;
import com.syrovik.androidsdk.crashtracking.CrashTrackingIntentService;
import com.syrovik.androidsdk.net.ZHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.server.SdkBackEnd;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsAndCrashReportTest {

    private final SdkBackEnd backEnd = new SdkBackEnd();
    private final Application app = RuntimeEnvironment.getApplication();
    private Syrovik syrovik;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.newProcess();
        ZHttpClient.setBaseUrl(backEnd.start(0).url());
        // Built after the base URL is set, so the SDK's requests go to backEnd.
        syrovik = new Syrovik("app-token", app);
    }

    @After
    public void tearDown() {
        backEnd.stop();
    }

    @Test
    public void queuedEventsArePostedWhileInTheForegroundAndThenLeaveTheQueue() throws Exception {
        List<?> queue = syrovik.analyticsManager().getEvents().getEventsList();
        assertEquals(1, queue.size()); // the SDK's start

        // A resumed activity puts the app in the foreground; the analytics service must be
        // requested within 5 seconds.
        Robolectric.buildActivity(Activity.class).setup();
        runServiceStartedWithin(5, AnalyticsIntentService.class);

        // queue is the live list read before the post, and it empties once the post succeeds.
        SdkTestSupport.waitFor(queue::isEmpty);
        JsonObject post = JsonParser.parseString(backEnd.analyticsPosts.get(0)).getAsJsonObject();
        assertEquals("app-token", post.getAsJsonArray("events").get(0).getAsJsonObject()
                .getAsJsonObject("tokens").get("application_token").getAsString());
    }

    @Test
    public void aFailedPostKeepsTheEventsAndTheBackgroundStopsPosting() throws Exception {
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // Stopping the server before the service runs makes its post fail.
        backEnd.stop();
        android.app.Service service = runServiceStartedWithin(5, AnalyticsIntentService.class);
        // onDestroy quits the service's worker looper, and the join below waits for that thread to
        // end so the failed post is over.
        service.onDestroy();
        ((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).getThread().join(10_000); // the post failed
        // The start event is still queued after the failure.
        assertEquals(1, syrovik.analyticsManager().getEvents().getEventsList().size());

        // Pausing and stopping the only activity puts the app in the background; after 10 more
        // seconds no service start has been requested.
        activity.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void anUncaughtExceptionPostsACrashReport() throws Exception {
        // The platform's handler, which ends the process, is set before the app builds the SDK (again).
        List<Throwable> platform = new CopyOnWriteArrayList<>();
        // Set before new Syrovik, so the SDK's handler becomes the default and this one sits
        // behind it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> platform.add(e));
        syrovik = new Syrovik("app-token", app);
        RuntimeException crash = new RuntimeException("Broken", new IllegalStateException());
        // Sends the crash to the SDK's handler, which passes it on to the earlier handler exactly
        // once.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertEquals(List.of(crash), platform);
        // No delay is needed: the crash service was already requested while the exception was
        // handled.
        android.app.Service service = runServiceStartedWithin(0, CrashTrackingIntentService.class);

        // The service stops itself after posting, so waiting for that waits for the upload.
        SdkTestSupport.waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertEquals(1, backEnd.crashReports.size()); // posted before the service stops
        JsonObject report = JsonParser.parseString(backEnd.crashReports.get(0)).getAsJsonObject();
        assertEquals("Broken", report.get("message").getAsString());
        // The crash was created in this class, so the report's source ends with this class name
        // and its line number is positive.
        assertTrue(report.get("source").getAsString().endsWith("File:" + getClass().getName()));
        assertTrue(report.get("lineno").getAsInt() > 0);
    }

    private android.app.Service runServiceStartedWithin(int seconds, Class<? extends android.app.Service> type) {
        // Advances the looper clock by the given seconds so delayed starts fire, then takes the
        // next requested service, which must be the expected class.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Runs onCreate, then onStartCommand with flags 0 and start id 1.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
    }
}
