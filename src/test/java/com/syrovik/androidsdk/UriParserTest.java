package com.syrovik.androidsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.syrovik.androidsdk.recorder.RecorderConfig;
import com.syrovik.androidsdk.ui.activities.CameraRecorderActivity;
import com.syrovik.androidsdk.ui.activities.PlayerActivity;
import com.syrovik.androidsdk.ui.activities.UriParserActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UriParserTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.newProcess();
    }

    @Test
    public void playAndRecordLinksStartThePlayerAndTheRecorderWithTheirTokenAndExtraArgs() {
        // The app is not running: the link's app token and extra args set up the SDK.
        open("syrovik://play?v=video-token&app=link-app&course=7");
        Intent player = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        // The video token is passed as a one-element string array under ARG_VIDEO_TOKEN.
        assertArrayEquals(new String[]{"video-token"}, player.getStringArrayExtra("ARG_VIDEO_TOKEN"));
        Syrovik syrovik = Syrovik.getInstance(app);
        assertEquals("link-app", syrovik.getAppToken());
        // app and v are not kept as extra args; only course=7 is left.
        assertEquals(Map.of("course", "7"), syrovik.getPlayerConfig().getExtraArgs());

        // Gives the SDK a recorder config, whose extra args the record link then fills.
        syrovik.setRecorderConfig(new RecorderConfig.Builder().build());
        open("syrovik://record?v&app=link-app&lesson=3&course=7");
        assertEquals(CameraRecorderActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // A record link needs no value for v; lesson and course both land in the recorder's extra
        // args.
        assertEquals(Map.of("lesson", "3", "course", "7"), syrovik.getRecorderConfig().getExtraArgs());

        // A play link without a video token starts nothing.
        assertTrue(open("syrovik://play?v&app=link-app").isFinishing());
        // Null because nothing was started after the record link's activity was taken from the
        // queue above.
        assertNull(shadowOf(app).getNextStartedActivity());
        // Nor does one without any query parameter.
        assertTrue(open("syrovik://play").isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * setup runs create, start and resume, so the link has been handled by the time the activity
     * is returned.
     */
    private Activity open(String link) {
        return Robolectric.buildActivity(UriParserActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)))
                .setup().get();
    }
}
