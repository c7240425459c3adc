/*
 * Gives the SDK's Robolectric tests a common setup. newProcess clears the SDK's static singletons
 * by reflection, so the next getInstance call builds them again. newRecorderProcess adds a started
 * back end, granted permissions and camera and microphone features on top of that. waitFor pumps
 * the main looper until a condition holds or ten seconds pass, and offMain runs a query on a
 * worker thread. ShadowCodec lets persistent input surfaces be created, and LoggingCallback turns
 * each recorder callback into a string that has and argument search by prefix.
 */
package com.syrovik.androidsdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.media.MediaCodec;
import android.os.Looper;
import android.view.Surface;

import com.syrovik.androidsdk.callbacks.RecorderCallback;
import com.syrovik.androidsdk.db.impl.Database;
import com.syrovik.androidsdk.db.impl.room.RoomDb;
import com.syrovik.androidsdk.net.ZHttpClient;
import com.syrovik.androidsdk.net.uploading.impl.UploadingHandler;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import stubs.server.SdkBackEnd;

/** What the SDK's tests share: a fresh process, waiting on the main looper, a callback that logs. */
public final class SdkTestSupport {

    private SdkTestSupport() {
    }

    /** Forgets the SDK's process-wide objects, as a new process would (Robolectric keeps statics between tests). */
    public static void newProcess() throws Exception {
        // The old Room database, if one was opened, is closed as well as forgotten, so the
        // previous test's connection does not stay open.
        RoomDb db = (RoomDb) clear(RoomDb.class, "INSTANCE");
        if (db != null) db.close();
        clear(Database.class, "instance");
        clear(UploadingHandler.class, "instance");
        clear(Syrovik.class, "instance");
    }

    /** A new process whose recorders find the back end, their permissions granted and a camera and microphone present. */
    static void newRecorderProcess(SdkBackEnd backEnd) throws Exception {
        newProcess();
        // The SDK's HTTP client is pointed at the back end's URL, so the back end has to be
        // started before its URL is read.
        ZHttpClient.setBaseUrl(backEnd.start(0).url());
        Application app = RuntimeEnvironment.getApplication();
        // Both the permissions and the camera and microphone features are set on the shadow of the
        // test's application, which is what the recorders query.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
    }

    /**
     * Swaps a static field for null and returns its old value. getDeclaredField throws
     * NoSuchFieldException if a field is renamed, and then newProcess fails.
     */
    private static Object clear(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        Object old = f.get(null);
        f.set(null, null);
        return old;
    }

    /** Runs the main looper until the condition holds; network answers come from other threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each round, so one that already holds returns at once
        // without idling the looper; fail throws, which ends the loop after ten seconds.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("Timed out");
            // idle runs what is queued on the main looper, such as results posted back from
            // network threads, and the short sleep gives those threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Room refuses queries on the main thread, which is the test's thread. */
    static <T> T offMain(Callable<T> query) throws Exception {
        // Each call makes a new single-thread executor, and get blocks the test until the query
        // ends, rethrowing its failure wrapped in an ExecutionException.
        return Executors.newSingleThreadExecutor().submit(query).get();
    }

    /** MediaCodec as Robolectric plays it, plus the persistent input surface a screen recorder draws into. */
    @Implements(MediaCodec.class)
    public static class ShadowCodec extends ShadowMediaCodec {
        @Implementation
        protected static Surface native_createPersistentInputSurface() throws Exception {
            // The surface comes from the non-public no-argument constructor of MediaCodec's
            // PersistentSurface class, which is found by name and opened by reflection.
            Constructor<?> surface = Class.forName("android.media.MediaCodec$PersistentSurface").getDeclaredConstructor();
            surface.setAccessible(true);
            return (Surface) surface.newInstance();
        }
    }

    /** Logs the calls the app's recorder callback gets, as "name" or "name:argument". */
    static class LoggingCallback extends RecorderCallback {
        /**
         * A CopyOnWriteArrayList, because entries may be added from SDK threads while the test
         * thread reads the log in waitFor.
         */
        final List<String> log = new CopyOnWriteArrayList<>();

        @Override
        public void readyToRecord() {
            log.add("readyToRecord");
        }

        @Override
        public void recordingStarted() {
            log.add("recordingStarted");
        }

        @Override
        public void recordingStopped(String path) {
            log.add("recordingStopped:" + path);
        }

        @Override
        public void streamingStarted() {
            log.add("streamingStarted");
        }

        @Override
        public void streamingStopped() {
            log.add("streamingStopped");
        }

        @Override
        public void accessForbidden(List<String> permissions) {
            log.add("accessForbidden:" + permissions);
        }

        @Override
        public void canceledByUser() {
            log.add("canceledByUser");
        }

        @Override
        public void manuallySubmitted() {
            log.add("manuallySubmitted");
        }

        @Override
        public void uploadingStarted(String token) {
            log.add("uploadingStarted:" + token);
        }

        @Override
        public void uploaded(String path, String token) {
            log.add("uploaded:" + path + ":" + token);
        }

        @Override
        public void processed(String token) {
            log.add("processed:" + token);
        }

        @Override
        public void onPictureTaken(String path) {
            log.add("onPictureTaken:" + path);
        }

        @Override
        public void error(Throwable e) {
            // Only the message is logged, so tests match errors by message text, for example
            // "error:404".
            log.add("error:" + e.getMessage());
        }

        /**
         * True if any entry starts with prefix; a prefix such as "processed:" matches whatever
         * token follows it.
         */
        boolean has(String prefix) {
            return log.stream().anyMatch(entry -> entry.startsWith(prefix));
        }

        /**
         * Returns the rest of the first matching entry, or null if none matches. For the entry
         * "uploaded:/a.mp4:t1" and the prefix "uploaded:", it returns "/a.mp4:t1".
         */
        String argument(String prefix) {
            return log.stream().filter(entry -> entry.startsWith(prefix)).findFirst()
                    .map(entry -> entry.substring(prefix.length())).orElse(null);
        }
    }
}
