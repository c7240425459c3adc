package com.sap.litmos.features

import android.media.MediaMetadataRetriever
import android.view.KeyEvent
import android.webkit.ValueCallback
import android.webkit.WebView
import com.longtailvideo.jwplayer.JWPlayerView
import com.sap.litmos.data.local.STATUS_DOWNLOADED
import com.sap.litmos.release.MediaPlayerActivity
import com.sap.litmos.release.R
import com.sap.litmos.release.ScormPlayerActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OfflineSyncTest {
    private val s = OfflineSupport()

    @Before
    fun setUp() = s.start()

    @After
    fun tearDown() = s.stop()

    /**
     * Each helper reads Room off the main thread through query(). single() fails the test unless
     * the course has exactly one row of that kind.
     */
    private fun video() = s.query { getFilesForCourse("Safety Basics").blockingFirst() }.single()
    private fun scorm() = s.query { getScormFilesForCourse("Safety Basics").blockingFirst() }.single()
    /**
     * singleOrNull lets this be polled before the asset row exists.
     */
    private fun asset() = s.query { getAssetFilesForCourse("Safety Basics").blockingFirst() }.singleOrNull()

    /** Opens the first item of the first course of an offline menu. */
    private fun openFirst(folders: Int, list: Int) {
        s.open(folders)
        // Both taps read row 0 of the same list id: the first opens the course, which refills the
        // list with its items, and the second opens the first item.
        s.tap(s.row(s.list(list), 0))
        s.tap(s.row(s.list(list), 0))
    }

    /** Back online, a lost caption is fetched again, and once signed in the position and SCORM results kept offline are sent. */
    @Test
    fun reconnectSendsWhatWasKeptOffline() {
        // Item 501 is the video and 502 the SCORM package, both in course 301; later checks key
        // their uploads by these ids.
        s.follow("mobileapp://offline_501&course=Safety Basics&courseId=301")
        s.follow("mobileapp://offline_502&course=Safety Basics&courseId=301")
        // The configuration flag is compared with true, so a null value keeps the wait going.
        s.settle { video().status == STATUS_DOWNLOADED && scorm().isConfirgurationSynced == true }
        // A duration of 120 000 ms is reported for the file so the player can know the video's
        // length.
        ShadowMediaMetadataRetriever.addMetadata(video().localFilePath!!, MediaMetadataRetriever.METADATA_KEY_DURATION, "120000")
        // The caption is removed so the reconnect below can be shown to fetch it again.
        val caption = File(File(video().localFilePath!!).parentFile, "English.vtt").apply { delete() }

        s.online(false)
        openFirst(R.id.offlinefolderfrag, R.id.offlinefolderlistview)
        val player = s.launch(MediaPlayerActivity::class.java, s.startedActivity()!!).get()
        // The 30 s position set here is the value expected at the server after reconnecting.
        player.findViewById<JWPlayerView>(R.id.jwplayer).seek(30)
        player.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        openFirst(R.id.offlinescormfolderfrag, R.id.offlinescormlistview)
        val scormPlayer = s.launch(ScormPlayerActivity::class.java, s.startedActivity()!!).get()
        // This page answers evaluateJavascript at once and without running any script:
        // "<runtime/>" for a script that mentions runtimeXml and an empty playerConfiguration for
        // any other, each quoted as a JSON string.
        val page = object : WebView(scormPlayer) {
            override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) =
                callback!!.onReceiveValue(JSONObject.quote(if ("runtimeXml" in script) "<runtime/>" else "var playerConfiguration = {};"))
        }
        val web = shadowOf(scormPlayer.findViewById<WebView>(R.id.webview))
        assertEquals("file://${scorm().localFilePath!!.removeSuffix(".zip")}/index.html", web.lastLoadedUrl)
        web.webViewClient.shouldOverrideUrlLoading(page, "file:///x/offline-results.html")
        // Offline, both results are only stored locally: a video duration row and the runtime XML.
        s.settle { s.query { getOfflineVideoDurations() }.isNotEmpty() && scorm().runtimeXML != null }
        assertTrue(s.backEnd.videoProgress.isEmpty() && s.backEnd.scormResults.isEmpty())
        assertFalse(scorm().isRuntimeXMLSynced)

        // With the sign-in flag cleared, the reconnect still restores the caption but must not
        // upload.
        s.prefs.saveIsLoginSuccess(false)
        s.online(true)
        s.settle { caption.exists() }
        assertTrue("sent only after a completed sign-in", s.backEnd.videoProgress.isEmpty() && s.backEnd.scormResults.isEmpty())

        // Going offline and back online again with the flag restored gives a second reconnect to
        // react to.
        s.online(false)
        s.prefs.saveIsLoginSuccess(true)
        s.online(true)
        s.settle { s.backEnd.videoProgress.isNotEmpty() && scorm().isRuntimeXMLSynced }
        assertEquals(30, s.backEnd.videoProgress[1 to "501"]!!.first)
        assertEquals("<runtime/>", s.backEnd.scormResults["reg-1-502"])
    }

    /** A video or video asset download the network dropped resumes on reconnect, without a completed sign-in too, once per offline spell. */
    @Test
    fun reconnectResumesUnfinishedDownloads() {
        // Every /media/ request answers 503, so the rows are created but the video and asset files
        // are not finished.
        s.refuse = { it.path.startsWith("/media/") }
        s.follow("mobileapp://offline_501&course=Safety Basics&courseId=301")
        s.follow("mobileapp://offlineasset_702&asset=Safety Basics")
        s.settle { s.query { getFilesForCourse("Safety Basics").blockingFirst() }.isNotEmpty() && asset() != null }
        s.open(R.id.offlinefolderfrag)
        s.online(false)
        BaseFragment.isSyncDone = true // another screen ran this spell's sync
        s.online(true)
        // online(true) has also replaced refuse with one that lets /media/ through, so the missing
        // file shows the resume was skipped because this spell's sync was marked done.
        assertFalse(File(video().localFilePath!!).exists())

        // Going offline starts a new spell; this time the reconnect resumes the downloads even
        // though the sign-in flag is cleared.
        s.online(false)
        s.prefs.saveIsLoginSuccess(false)
        s.online(true)
        s.settle { video().status == STATUS_DOWNLOADED && asset()!!.status == STATUS_DOWNLOADED }
        assertArrayEquals(s.backEnd.media("501"), File(video().localFilePath!!).readBytes())
        // The asset file must hold 64 × 1024 = 65 536 bytes.
        assertEquals(64 * 1024L, File(asset()!!.localFilePath!!).length())
    }
}
