/*
 * Drives the SDK's audio recorder screen end to end under Robolectric against a local stub back
 * end. Syrovik starts the recorder, and the test builds the activity from the intent that call
 * fired, clicks its controls and advances the main looper's fake clock so timed work runs. The
 * callback log records which recorder events fired and with what argument. The back end's videos
 * map is keyed by the token that the processed event reports, so the uploaded bytes are read
 * through that token. The second half reuses the same callback after clearing its log, so earlier
 * events cannot satisfy later checks.
 */
package com.syrovik.androidsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.KeyEvent;

import com.syrovik.androidsdk.recorder.RecorderConfig;
import com.syrovik.androidsdk.recorder.ZRecorder;
import com.syrovik.androidsdk.ui.activities.AudioRecorderActivity;
import com.syrovik.androidsdk.widgets.soundgraph.GraphView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import stubs.server.SdkBackEnd;

@RunWith(RobolectricTestRunner.class)
public class AudioRecorderTest {

    /**
     * Each test instance gets its own stub server, which setUp hands to the support helper and
     * tearDown stops, so no server outlives its test.
     */
    private final SdkBackEnd backEnd = new SdkBackEnd();

    @Before
    public void setUp() throws Exception {
        // Runs before each test so every test starts from the state this helper sets up around the
        // back end.
        SdkTestSupport.newRecorderProcess(backEnd);
    }

    @After
    public void tearDown() {
        backEnd.stop();
    }

    @Test
    public void recordsPlotsPlaysBackAndSendsTheRecording() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SdkTestSupport.LoggingCallback callback = new SdkTestSupport.LoggingCallback();
        Syrovik syrovik = new Syrovik("app-token", app);
        // startDelay(0) lets recording begin on the click with no countdown, which the one-second
        // idles below rely on.
        syrovik.setRecorderConfig(new RecorderConfig.Builder().callback(callback).startDelay(0).build());
        syrovik.startAudioRecorder();
        // startAudioRecorder only fires an intent, so the activity is built from that next started
        // intent and gets whatever extras the SDK put on it.
        AudioRecorderActivity activity = Robolectric.buildActivity(AudioRecorderActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        assertTrue(callback.has("readyToRecord"));

        // A recording reset midway leaves neither its level sampling nor its levels behind.
        activity.findViewById(R.id.iv_start_stop_play).performClick();
        // Idling runs the main looper's delayed tasks up to one second on Robolectric's fake
        // clock, not in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(R.id.iv_reset).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        activity.findViewById(R.id.iv_start_stop_play).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(callback.has("recordingStarted"));
        GraphView graph = activity.findViewById(R.id.graphView);
        // The level list is private and is read by reflection, so renaming that field in GraphView
        // breaks this test.
        Field samples = GraphView.class.getDeclaredField("samples");
        samples.setAccessible(true);
        int levels = ((List<?>) samples.get(graph)).size();
        // At one level every 100 ms, one second gives about 10, and the range 9 to 11 allows a
        // tick at either end; a count near 20 would mean the reset recording's sampling was still
        // adding levels.
        assertTrue(String.valueOf(levels), levels >= 9 && levels <= 11); // one level every 100 ms

        activity.findViewById(R.id.iv_start_stop_play).performClick();
        File file = new File(callback.argument("recordingStopped:"));
        // The recording has to land directly in the SDK's default cache root.
        assertEquals(ZRecorder.DEFAULT_CACHE_CONFIG.getCacheRoot(), file.getParentFile());
        byte[] audio = "microphone samples".getBytes();
        Files.write(file.toPath(), audio); // what the encoder would have written

        // Robolectric's media player needs media info registered for a source before it can
        // prepare it; 500 ms is shorter than the one-second idle below, so playback reaches its
        // end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(500, 0));
        activity.findViewById(R.id.iv_start_stop_play).performClick();
        assertEquals(app.getString(R.string.audio_status_playing),
                ((android.widget.TextView) activity.findViewById(R.id.tv_recording_status)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // plays to its end
        // The status text is expected to be cleared once playback completes.
        assertEquals("", ((android.widget.TextView) activity.findViewById(R.id.tv_recording_status)).getText().toString());

        activity.findViewById(R.id.iv_send).performClick();
        assertTrue(activity.isFinishing());
        // The processed event arrives later than the click, so the test waits for it instead of
        // asserting at once.
        SdkTestSupport.waitFor(() -> callback.has("processed:"));
        // The processed event's argument is the token the back end stored the video under, which
        // ties the bytes written above to the bytes received.
        assertArrayEquals(audio, backEnd.videos.get(callback.argument("processed:")).file);

        // Send while recording: the recording stops first, then the finished file is sent. With a
        // max duration, a time bar shows while recording; moving it seeks nothing.
        callback.log.clear();
        // This time maxDuration is 60000 ms, which is what makes the time bar show while
        // recording.
        syrovik.setRecorderConfig(new RecorderConfig.Builder().callback(callback).startDelay(0).maxDuration(60_000).build());
        syrovik.startAudioRecorder();
        AudioRecorderActivity second = Robolectric.buildActivity(AudioRecorderActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        second.findViewById(R.id.iv_start_stop_play).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A D-pad right key would move the time bar; the test only checks that sending still works
        // after it.
        second.findViewById(R.id.sb_recording).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        second.findViewById(R.id.iv_send).performClick();
        // recordingStopped firing after only a Send press shows the recording was stopped as part
        // of sending.
        assertTrue(callback.has("recordingStopped:"));
        assertTrue(second.isFinishing());
    }
}
