package com.sap.litmos.features

import android.media.MediaMetadataRetriever
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.longtailvideo.jwplayer.JWPlayerView
import com.sap.litmos.data.local.STATUS_DOWNLOADED
import com.sap.litmos.release.MediaPlayerActivity
import com.sap.litmos.release.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class OfflineVideosTest {
    private val s = OfflineSupport()
    private val video = "mobileapp://offline_501&course=Safety Basics&courseId=301"

    @Before
    fun setUp() = s.start()

    @After
    fun tearDown() = s.stop()

    /**
     * All video rows of the course, read off the main thread; tests use it for counts as well as
     * status.
     */
    private fun videos() = s.query { getFilesForCourse("Safety Basics").blockingFirst() }

    private fun openCourse() {
        s.open(R.id.offlinefolderfrag)
        val folders = s.list(R.id.offlinefolderlistview)
        // The folder list's first row is the course, labelled with its name.
        assertEquals("Safety Basics", s.row(folders, 0).findViewById<TextView>(R.id.videoName).text)
        s.tap(s.row(folders, 0))
    }

    /** The downloaded video is listed, plays with its captions, its position is saved and sent, and it resumes. */
    @Test
    fun downloadedVideoPlaysWithCaptionsAndResumes() {
        s.follow(video)
        s.settle { videos().singleOrNull()?.status == STATUS_DOWNLOADED }
        val path = videos().single().localFilePath!!
        assertTrue(File(File(path).parentFile, "English.vtt").readText().startsWith("WEBVTT"))
        // The video is stored in a folder named after the course under external storage.
        assertTrue(path.startsWith(android.os.Environment.getExternalStorageDirectory().path + "/Litmos/LitmosVideos/Safety Basics/"))
        // The retriever shadow reports 120 000 ms for this file, which becomes the 120 in the
        // progress pair checked below.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "120000")
        openCourse()
        val row = s.row(s.list(R.id.offlinefolderlistview), 0)
        assertEquals("Intro video", row.findViewById<TextView>(R.id.videoName).text)
        // A finished download hides its percentage; the unfinished case below shows "0%" in the
        // same view.
        assertEquals(View.GONE, row.findViewById<View>(R.id.txtPercentage).visibility)

        s.tap(row)
        val intent = s.startedActivity()!!
        assertEquals(path, intent.getStringExtra("videoUrl"))
        val player = s.launch(MediaPlayerActivity::class.java, intent)
        val view = player.get().findViewById<JWPlayerView>(R.id.jwplayer)
        val item = view.config.playlist.single()
        assertEquals("file://$path", item.file)
        assertEquals(setOf("English", "Deutsch"), item.tracks.map { it.label }.toSet())
        assertTrue(player.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)

        // Advancing the main looper's clock by 42 s stands in for playback time; 42 is the
        // position expected at the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(42)) // it plays for 42 s
        view.setFullscreen(true, true) // a press of Back in fullscreen only leaves it
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) player.get().dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_BACK))
        assertFalse(view.fullscreen || player.get().isFinishing)
        // A second Back press, sent as a key-down only, closes the player, and the wait continues
        // until the saved duration row is marked synced.
        player.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        s.settle { s.query { getOfflineVideoDurations() }.singleOrNull()?.isSynced == true }
        // The pair is (position, length) in seconds: 42 from the clock advance and 120 000 ms /
        // 1000 = 120.
        assertEquals(42 to 120, s.backEnd.videoProgress[1 to "501"])
        assertTrue(player.get().isFinishing)

        s.tap(row)
        val again = s.launch(MediaPlayerActivity::class.java, s.startedActivity()!!)
        // The resumed position may differ from 42 s by up to 1 s.
        assertEquals(42.0, again.get().findViewById<JWPlayerView>(R.id.jwplayer).position, 1.0) // and plays on

        // Deleting removes the Room row, the video file and its caption.
        s.click(row, R.id.delFolders)
        s.settle { videos().isEmpty() }
        assertFalse(File(path).exists())
        assertFalse(File(File(path).parentFile, "English.vtt").exists())
    }

    /** An unfinished download shows its progress, opens nothing, and goes with its file once cancel is confirmed. */
    @Test
    fun unfinishedVideoShowsProgressAndIsCancelled() {
        // Only this video's media request is answered 503, so its row exists but no bytes arrive.
        s.refuse = { it.path == "/media/module/501" }
        s.follow(video)
        s.settle { videos().isNotEmpty() }
        openCourse()
        val row = s.row(s.list(R.id.offlinefolderlistview), 0)
        assertEquals("0%", row.findViewById<TextView>(R.id.txtPercentage).text)
        s.tap(row)
        // An unfinished row starts no activity when tapped.
        assertNull(s.startedActivity())

        s.click(row, R.id.txtCancel)
        // The cancel button only asks; the row stays until the dialog is confirmed.
        assertEquals(1, videos().size)
        s.confirm()
        s.settle { videos().isEmpty() }
        // With its only row gone, the list shows its empty message.
        assertEquals(View.VISIBLE, s.current().requireView().findViewById<View>(R.id.empty_message_txt).visibility)
    }
}
