/*
 * Signs in as the instructor and drives MainActivity's WebView screens through Robolectric's
 * WebView shadow. Drawer taps load each screen's page, and links go straight to the
 * WebViewClient's shouldOverrideUrlLoading. The tests check the headers on the app's own pages,
 * the app bar on module pages, logout on a login link, the page kept after a reconnect or
 * recreate, the server error toast, and calendar inserts. They also cover downloads of videos,
 * SCORM packages and assets recorded in AppDatabase, and handing page downloads to
 * DownloadManager. The controller is kept so tests can recreate the activity, and the main, web
 * and db getters read the current instance on each use.
 */
package com.sap.litmos.release

import android.Manifest
import android.app.DownloadManager
import android.net.Uri
import android.net.ConnectivityManager
import android.provider.CalendarContract
import android.view.View
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.milaro.mvvmtemplate.data.DataManager
import com.sap.litmos.data.local.AppDatabase
import com.sap.litmos.data.remote.NetworkServiceManager
import com.sap.litmos.data.local.DownloadFile
import com.sap.litmos.data.local.STATUS_DOWNLOADED
import com.sap.litmos.data.local.STATUS_DOWNLOADING
import com.google.android.material.appbar.AppBarLayout
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowToast
import stubs.server.Handler
import stubs.server.Reply
import java.io.File

/** The five web screens and the links their pages offer. */
class WebScreensTest : SignedInTest() {
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * These are getters, so after controller.recreate they return the new activity and its
     * WebView.
     */
    private val main get() = controller.get()
    private val web get() = main.findViewById<WebView>(R.id.webview)
    private val db get() = AppDatabase.getInstance(app)!!
    /**
     * Room refuses main-thread queries by default, so each query runs on an io thread and the test
     * blocks for its result.
     */
    private fun <T> io(query: () -> T): T = Single.fromCallable(query).subscribeOn(Schedulers.io()).blockingGet()

    /**
     * Returns true when the client loads the link itself and false when it leaves the load to the
     * WebView.
     */
    private fun follow(link: String) = shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, link)

    @Before
    fun signInAndOpen() {
        // Storage and calendar permissions are granted up front for the download and calendar
        // links.
        signIn("instructor", "teach123")
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Idles the main looper once so work posted during setup runs.
        waitFor { true }
    }

    @Test
    fun eachScreenLoadsItsPageWithTheHeaders() {
        val base = prefs.getBaseUrl!!
        // Maps each drawer label to the path its page loads under the base URL; for example, Live
        // sessions loads base + courses/event/LearnerSession.
        val screens = mapOf(R.string.home to "account/mobileapplogin", R.string.course_library to "home/library",
            R.string.live_sessions to "courses/event/LearnerSession", R.string.instructor to "courses/event/instructor",
            R.string.achievements to "achievements")
        for ((label, path) in screens) {
            main.tap(label)
            waitFor { shadowOf(web).lastLoadedUrl == base + path }
            // Every screen load carries the app key, the stored token and organisation id 1001.
            assertEquals(mapOf("AppKey" to "YOUR_APP_KEY", "Authorization" to prefs.getAccessToken, "organisationId" to "1001"),
                shadowOf(web).lastAdditionalHttpHeaders)
        }
        // turning the device saves and detaches the screens, those on the back stack too; Back on a first page leaves
        controller.recreate()
        // The recreated WebView still shows achievements, the last screen opened.
        assertEquals(base + "achievements", web.url)
        main.onBackPressed()
        waitFor { true }
        // Back from achievements returns to the Instructor screen opened before it.
        assertEquals(R.id.instructorfrag, main.navHost.navController.currentDestination!!.id)
    }

    @Test
    fun linksHideTheHeaderOrLogOut() {
        val appbar = main.findViewById<AppBarLayout>(R.id.appbar)
        // A module page on the app's host is loaded by the app with the headers, and the app bar
        // is hidden.
        assertTrue("the app loads its own page, with the headers", follow(prefs.getBaseUrl + "course/module/501"))
        assertEquals(prefs.getAccessToken, shadowOf(web).lastAdditionalHttpHeaders["Authorization"])
        assertEquals(View.GONE, appbar.visibility)
        assertFalse("another host's page is the WebView's own load, without them", follow("https://elsewhere.example/page"))
        // The last app load is still the module page, so the other host's page did not go through
        // the app's load with headers.
        assertEquals(prefs.getBaseUrl + "course/module/501", shadowOf(web).lastLoadedUrl)
        follow(prefs.getBaseUrl + "home/library")
        // A library page shows the app bar again.
        assertEquals(View.VISIBLE, appbar.visibility)
        // A login/ link logs out: the activity finishes and the token is cleared.
        follow(prefs.getBaseUrl + "login/")
        assertTrue(main.isFinishing)
        assertNull(prefs.getAccessToken)
    }

    @Test
    fun aReconnectKeepsThePageTheUserOpened() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        for (label in listOf(R.string.home, R.string.course_library, R.string.live_sessions, R.string.instructor, R.string.achievements)) {
            main.tap(label)
            waitFor { web.url != null }
            shadowOf(web).pushEntryToHistory(web.url) // each page shown goes into the WebView's history
            for (n in 1..2) { // on the screen as opened, then after turning the device
                if (n == 2) controller.recreate()
                // The first pass opens module 501; the second, after the recreate, opens 502, so
                // each pass has its own page to keep.
                follow(prefs.getBaseUrl + "course/module/50$n")
                shadowOf(web).pushEntryToHistory(web.url)
                // Fires onAvailable on every registered callback, making a Network with
                // ShadowNetwork if none is active.
                shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork ?: ShadowNetwork.newInstance(1)) }
                waitFor { true }
                // After the reconnect the module page is still shown, not the screen's first page.
                assertEquals(prefs.getBaseUrl + "course/module/50$n", web.url)
            }
        }
    }

    @Test
    fun serverErrorIsShown() {
        val client = shadowOf(web).webViewClient
        // The 500 is recorded first; the server_error toast is checked only after the page
        // finishes.
        client.onReceivedHttpError(web, null, WebResourceResponse("text/html", "utf-8", 500, "Internal Server Error", null, null))
        client.onPageFinished(web, prefs.getBaseUrl + "home/library")
        assertEquals(main.getString(R.string.server_error), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun calendarLinkAddsTheSessionsDays() {
        follow(prefs.getBaseUrl + "ios-calendar?module=503")
        // takeIf returns null until exactly two Events inserts are recorded, so waitFor keeps
        // idling until then.
        val events = waitFor { shadowOf(main.contentResolver).insertStatements.filter { it.uri == CalendarContract.Events.CONTENT_URI }.takeIf { it.size == 2 } }
        assertEquals("Safety workshop", events[0].contentValues.getAsString(CalendarContract.Events.TITLE))
        assertEquals("Room 4", events[1].contentValues.getAsString(CalendarContract.Events.EVENT_LOCATION))
        // The first event lasts 3 hours: 3 × 3600000 ms = 10800000 ms from DTSTART to DTEND.
        assertEquals(3 * 3600_000L, events[0].contentValues.getAsLong(CalendarContract.Events.DTEND) - events[0].contentValues.getAsLong(CalendarContract.Events.DTSTART))
        assertEquals(main.getString(R.string.calendar_saved), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anEndedSessionSendsTheUserToSignIn() {
        val token = prefs.getAccessToken!!
        // Logs out on the server directly, so the app still holds a token the server has ended.
        DataManager(NetworkServiceManager()).logout("1001", token, hashMapOf("access_token" to token)).blockingFirst()
        follow(prefs.getBaseUrl + "ios-calendar?module=503")
        // The failed call clears the stored token, and the app then starts StartActivity.
        waitFor { prefs.getAccessToken == null }
        assertEquals(StartActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun offlineLinkDownloadsTheVideoOnce() {
        follow("mobileapp://offline_501&course=Safety Basics&courseId=301")
        // The row reaches STATUS_DOWNLOADED when the file is complete, and its bytes must equal
        // the back end's media for module 501.
        val row = waitFor { io { db.daoAccess().getAll() }.firstOrNull { it.status == STATUS_DOWNLOADED } }
        assertArrayEquals(backEnd.media("501"), File(row.localFilePath!!).readBytes())
        follow("mobileapp://offline_501&course=Safety Basics&courseId=301")
        // A second link for the same module toasts file_exists.
        waitFor { ShadowToast.getTextOfLatestToast() == main.getString(R.string.file_exists) }
    }

    @Test
    fun offlineLinkResumesAPartialVideo() {
        val media = backEnd.media("501")
        // 100000 zero bytes are already on disk under a row marked downloading, 38 percent done,
        // for module 501.
        val held = 100_000
        val path = File(app.getExternalFilesDir(null), "v.mp4").apply { writeBytes(ByteArray(held)) }
        val row = DownloadFile(null, "Intro video", "Safety Basics", media.size.toLong(), held.toLong(), STATUS_DOWNLOADING, 38,
            "501", "301", path.path, "${server.url}media/module/501")
        io { db.daoAccess().insertAll(row) }
        follow("mobileapp://offline_501&course=Safety Basics&courseId=301")
        waitFor { io { db.daoAccess().getAll() }.single().percentDownloaded == 100 }
        // Expected file = 100000 held zeros + media[100000 until size], so only the rest was
        // fetched and appended.
        assertArrayEquals("the part held is kept", ByteArray(held) + media.copyOfRange(held, media.size), path.readBytes())
    }

    @Test
    fun offlineLinkDownloadsAScormPackage() {
        follow("mobileapp://offline_502&course=Safety Basics&courseId=301")
        // Waits for a row of the course whose configuration flag is set.
        val row = waitFor { io { db.daoAccess().getScormFilesForCourse("Safety Basics").blockingFirst() }.firstOrNull { it.isConfirgurationSynced == true } }
        // The package is unpacked beside its zip, into a folder named like the zip without .zip.
        val folder = File(row.localFilePath!!.removeSuffix(".zip"))
        assertTrue(File(folder, "imsmanifest.xml").exists() && File(folder, "configuration.js").exists())
    }

    @Test
    fun aFailedScormConfigurationLeavesLaterLinksOnTheApi() {
        // Every PlayerConfiguration.aspx request gets 503, while other paths fall through to the
        // back end.
        server.handlers.add(0, Handler { if (it.path.endsWith("/PlayerConfiguration.aspx")) Reply(503, ByteArray(0)) else null })
        follow("mobileapp://offline_502&course=Safety Basics&courseId=301")
        waitFor { ShadowToast.getTextOfLatestToast()?.contains("503") }
        follow("mobileapp://offline_501&course=Safety Basics&courseId=301")
        // A later video link still downloads after the failed configuration.
        waitFor { io { db.daoAccess().getAll() }.firstOrNull { it.status == STATUS_DOWNLOADED } }
    }

    @Test
    fun assetLinkDownloadsTheAsset() {
        follow("mobileapp://offlineasset_701&asset=Safety Basics")
        val row = waitFor { io { db.daoAccess().getAssetFilesForCourse("Safety Basics").blockingFirst() }.firstOrNull { it.percentDownloaded == 100 } }
        assertEquals("checklist.pdf", row.fileName)
        // The downloaded asset is 40 KiB, that is 40960 bytes.
        assertEquals(40 * 1024L, File(row.localFilePath!!).length())
    }

    @Test
    fun pageDownloadGoesToTheDownloadManager() {
        val url = prefs.getBaseUrl + "files/handout.pdf"
        // Called as the WebView would call it for a file the page offers; the last argument is the
        // content length.
        shadowOf(web).downloadListener.onDownloadStart(url, "Mozilla", "attachment; filename=handout.pdf", "application/pdf", 10)
        val manager = shadowOf(app.getSystemService(DownloadManager::class.java))
        // requestCount - 1 is the index of the newest request.
        val request = shadowOf(manager.getRequest(manager.requestCount - 1L))
        assertEquals(Uri.parse(url), request.uri)
        val headers = request.requestHeaders.associate { it.first to it.second }
        assertEquals(prefs.getAccessToken, headers["Authorization"])
        assertEquals("1001", headers["organisationId"])
        // a file on another host gets neither the user's token nor the cookies
        shadowOf(web).downloadListener.onDownloadStart("https://files.elsewhere.example/handout.pdf", "Mozilla", "attachment; filename=handout.pdf", "application/pdf", 10)
        // For the other host's file, User-Agent is the only header.
        assertEquals(listOf("User-Agent"), shadowOf(manager.getRequest(manager.requestCount - 1L)).requestHeaders.map { it.first })
    }
}
