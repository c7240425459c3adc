/*
 * Checks the SDK's player in two forms against the stub back end: embedded in a host activity by
 * attachPlayer, and as its own PlayerActivity started with a video token. setUp points HTTP at
 * that back end and installs a Robolectric media-info provider that records every data source the
 * player opens and reports three seconds of media. It also configures a Syrovik whose player
 * callback appends each state to a log. Tests compare the played sources and the state log with
 * the expected ones, covering subtitles driven by a transcription and a token the server does not
 * know. tearDown stops the server and resets the RxJava scheduler hook that one test replaces.
 */
package com.syrovik.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.syrovik.androidsdk.callbacks.PlayerCallback;
import com.syrovik.androidsdk.net.ZHttpClient;
import com.syrovik.androidsdk.player.PlayerConfig;
import com.syrovik.androidsdk.ui.activities.PlayerActivity;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.server.SdkBackEnd;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private final SdkBackEnd backEnd = new SdkBackEnd();
    private final Application app = RuntimeEnvironment.getApplication();
    /** What the player was given to play, and what it told its callback. */
    private final List<String> played = new CopyOnWriteArrayList<>();
    /**
     * Both lists are copy-on-write because the callback and the media-info provider may add to
     * them from other threads while the test reads them.
     */
    private final List<String> log = new CopyOnWriteArrayList<>();
    private Syrovik syrovik;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.newProcess();
        // The SDK's HTTP client is pointed at the URL the started back end reports.
        ZHttpClient.setBaseUrl(backEnd.start(0).url());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // DataSource keeps its source string in a private field, which is read by reflection so
        // the provider can log what the player was asked to open.
        Field uri = DataSource.class.getDeclaredField("dataSource");
        uri.setAccessible(true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(read(uri, source));
            // Every source reports 3000 ms, which sets the timing of the ended and subtitle checks
            // below.
            return new ShadowMediaPlayer.MediaInfo(3000, 0);
        });
        syrovik = new Syrovik("app-token", app);
        syrovik.setPlayerConfig(new PlayerConfig.Builder(app).enableCaching(true).callback(new PlayerCallback() {
            @Override
            public void readyToPlay() {
                log.add("readyToPlay");
            }

            @Override
            public void playing() {
                log.add("playing");
            }

            @Override
            public void paused() {
                log.add("paused");
            }

            @Override
            public void ended() {
                log.add("ended");
            }

            @Override
            public void error(Throwable e) {
                log.add("error:" + e);
            }
        }).build());
    }

    /**
     * Turns the checked reflection error into an AssertionError, so the provider lambda can call
     * it and any failure fails the test.
     */
    private static String read(Field field, Object from) {
        try {
            return (String) field.get(from);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    @After
    public void tearDown() {
        backEnd.stop();
        // RxJavaPlugins hooks are static, so the TestScheduler installed by the last test would
        // otherwise hold back IO work in later tests.
        RxJavaPlugins.reset();
    }

    @Test
    public void attachPlayerPlaysALocalFileAndReportsItsStates() {
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class);
        host.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat);
        AppCompatActivity activity = host.setup().get();
        Uri file = Uri.fromFile(new File(app.getCacheDir(), "recording.mp4"));
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        // Keeps the shadow of every media player created, so the player's state can be checked
        // after its screen is gone.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        // android.R.id.content is the host's root container, so the player fragment is placed in
        // the activity's content area.
        syrovik.attachPlayer(activity.getSupportFragmentManager(), android.R.id.content, file);
        shadowOf(Looper.getMainLooper()).idle();
        // A single idle is enough for the player to prepare and start.
        assertEquals(List.of("readyToPlay", "playing"), log);
        assertTrue(played.toString(), played.get(0).contains(file.getPath()));

        activity.findViewById(R.id.player_holder_view).performClick(); // a tap pauses
        activity.findViewById(R.id.player_holder_view).performClick(); // and resumes
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Two taps give paused then playing; the four-second idle outlasts the 3000 ms media, and
        // the log then expects a paused before ended at completion.
        assertEquals(List.of("readyToPlay", "playing", "paused", "playing", "paused", "ended"), log);

        host.pause().stop().destroy(); // the player goes with its screen
        // END is MediaPlayer's released state, so destroying the host released the player.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    @Test
    public void startPlayerPlaysAVideoTokenWithTheSubtitlesOfItsTranscription() throws Exception {
        // Calls the back end's handler directly to create a video without going through the SDK.
        backEnd.handle("POST", "/v1/applications/app-token/videos", new HashMap<>(), new byte[0]);
        SdkBackEnd.Video video = backEnd.videos.values().iterator().next();
        // Three words of one second each; 'there.' ends with a period, so its one-second slot is
        // expected to show no text.
        video.transcription = new Gson().fromJson("{'words': ['Hello', 'there.', 'world'],"
                + " 'times': [{'start': 0, 'end': 1}, {'start': 1, 'end': 2}, {'start': 2, 'end': 3}]}", Map.class);

        syrovik.startPlayer(video.token);
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, shadowOf(app).getNextStartedActivity())
                .setup().get();
        SdkTestSupport.waitFor(() -> log.contains("playing"));
        // The played source has to start with the video's mp4 URL on the back end; the query after
        // it is not checked.
        assertTrue(played.toString(), played.get(0).startsWith(ZHttpClient.getBaseUrl() + "v1/applications/app-token/videos/" + video.token + "/video.mp4?"));

        TextView subtitles = activity.findViewById(R.id.subtitle_view);
        // At 500 ms the first word shows; at 1.5 s the clock is in the second word's slot, which
        // is blank, and at 2.5 s in the third word's slot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("Hello", subtitles.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // a word ending a sentence is left out
        assertEquals("", subtitles.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("world", subtitles.getText().toString());
    }

    @Test
    public void aTokenTheServerDoesNotKnowIsReportedAsAnError() throws Exception {
        syrovik.startPlayer("no-such-video");
        Robolectric.buildActivity(PlayerActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        SdkTestSupport.waitFor(() -> !log.isEmpty());

        // The first logged state has to be the error.
        assertTrue(log.get(0), log.get(0).startsWith("error:"));
        assertTrue(played.isEmpty());
        // An error dialog is left showing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Closed before the token is resolved, the player has no answer to show.
        log.clear();
        // With RxJava's IO scheduler replaced by a TestScheduler, the token lookup waits for
        // triggerActions, so the screen can be destroyed before it runs.
        TestScheduler io = new TestScheduler();
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> io);
        syrovik.startPlayer("no-such-video");
        Robolectric.buildActivity(PlayerActivity.class, shadowOf(app).getNextStartedActivity()).setup().pause().stop().destroy();
        io.triggerActions(); // the server is asked only now
        // Drains the main looper for about half a second of real time, giving any late answer a
        // chance to reach the callback before the log is checked as empty.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(log.toString(), log.isEmpty());
    }
}
