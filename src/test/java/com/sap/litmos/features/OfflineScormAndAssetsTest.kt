/*
 * Robolectric tests of offline course content: SCORM packages, assets and videos started from
 * in-app link strings, listed in their folder screens, opened, cancelled and deleted.
 * OfflineSupport is started before each test and stopped after it, and packages() and assets()
 * read the current database rows for the course "Safety Basics". The assertions check row status
 * flags, files on disk, the URLs loaded into WebViews, the intents started and what each list row
 * shows.
 */
package com.sap.litmos.features

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.sap.litmos.data.local.AssetFile
import com.sap.litmos.data.local.DownloadScormFile
import com.sap.litmos.data.local.STATUS_DOWNLOADED
import com.sap.litmos.release.AssetPreviewActivity
import com.sap.litmos.release.R
import com.sap.litmos.release.ScormPlayerActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OfflineScormAndAssetsTest {
    private val s = OfflineSupport()
    /**
     * Package 502 of course id 301 in the folder "Safety Basics"; three of the tests use it.
     */
    private val scormLink = "mobileapp://offline_502&course=Safety Basics&courseId=301"

    @Before
    fun setUp() = s.start()

    @After
    fun tearDown() = s.stop()

    /**
     * blockingFirst takes the query's first emission, used here as the current rows for the
     * course.
     */
    private fun packages() = s.query { getScormFilesForCourse("Safety Basics").blockingFirst() }
    private fun assets() = s.query { getAssetFilesForCourse("Safety Basics").blockingFirst() }

    /**
     * The first id names the folder screen and the second the list whose row 0 is tapped, so it
     * assumes the wanted course is the first row.
     */
    private fun openCourse(folders: Int, list: Int) {
        s.open(folders)
        s.tap(s.row(s.list(list), 0))
    }

    /** The package opens unpacked with the player configuration fetched; its results are stored, sent and kept. */
    @Test
    fun scormPackageOpensAndItsResultsAreSent() {
        s.follow(scormLink)
        // singleOrNull yields null for zero rows or for several, so the condition holds only for
        // exactly one synced package.
        s.settle { packages().singleOrNull()?.isConfirgurationSynced == true }
        // The unpacked folder is the zip's path without ".zip", so pkg.zip gives pkg, and the
        // files below are checked inside it.
        val folder = packages().single().localFilePath!!.removeSuffix(".zip")
        openCourse(R.id.offlinescormfolderfrag, R.id.offlinescormlistview)
        val row = s.row(s.list(R.id.offlinescormlistview), 0)
        assertEquals("Fire drill", row.findViewById<TextView>(R.id.videoName).text)

        s.tap(row)
        val player = s.launch(ScormPlayerActivity::class.java, s.startedActivity()!!).get()
        val web = player.findViewById<WebView>(R.id.webview)
        // The player must load the folder's index.html through a file URL.
        assertEquals("file://$folder/index.html", shadowOf(web).lastLoadedUrl)
        // The registration written into the configuration, reg-1-502, is the key under which the
        // results are looked up later.
        assertTrue(File(folder, "ui/configuration.js").readText().contains("\"registration\":\"reg-1-502\""))
        assertTrue(File(folder, "index.html").readText().let { it.contains("playerConfUrl=configuration.js?ts=") && it.contains("offline-results.html") })
        assertFalse(web.settings.allowFileAccessFromFileURLs || web.settings.allowUniversalAccessFromFileURLs)

        // the package's player.js kept the attempt in localStorage, where the app reads it
        val localStorage = mapOf("localStorage.runtimeXml;" to "<runtime><success>passed</success></runtime>",
            "localStorage.configurationJs;" to "var playerConfiguration = {\"resume\":true};")
        // This anonymous WebView answers each evaluateJavascript call with the map entry for that
        // exact script string, JSON-quoted.
        val page = object : WebView(player) {
            override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
                callback?.onReceiveValue(JSONObject.quote(localStorage[script]))
            }
        }
        // The results page goes to the player's own WebViewClient together with this page; the
        // next assertions expect the runtime XML under reg-1-502, configuration.js overwritten
        // with the stored configuration, and the player finishing.
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(page, "file://$folder/offline-results.html")
        s.settle { packages().single().isRuntimeXMLSynced }
        assertEquals("<runtime><success>passed</success></runtime>", s.backEnd.scormResults["reg-1-502"])
        assertEquals("var playerConfiguration = {\"resume\":true};", File(folder, "configuration.js").readText())
        assertTrue(player.isFinishing)

        // Deleting the row must remove both the package row and its unpacked folder.
        s.click(row, R.id.delFolders)
        s.settle { packages().isEmpty() }
        assertFalse(File(folder).exists())

        // a package still downloading takes the deleted one's row: it shows the folder icon, not that package's image
        s.query { insertScorm(DownloadScormFile(null, fileName = "Evacuation", courseName = "Safety Basics")) }
        s.settle()
        val next = s.row(s.list(R.id.offlinescormlistview), 0)
        // A row inserted with no download progress shows 0%.
        assertEquals("0%", next.findViewById<TextView>(R.id.txtPercentage).text)
        // createdFromResId names the bitmap's source resource; the as? and ?. chain turn a
        // drawable that is not a bitmap into null, which fails the check.
        assertEquals(R.mipmap.ic_folder, (next.findViewById<ImageView>(R.id.imgFolder).drawable as? BitmapDrawable)?.bitmap?.let { shadowOf(it).createdFromResId })
    }

    /** An asset link asks for the storage permission first; a video asset plays in the WebView; another type goes to another app through the FileProvider.
     *  The checklist's archive time zone is 5:30 h east of UTC. */
    @Test
    fun assetsOpenInTheWebViewOrAnotherApp() {
        // The permission is denied when the first link arrives, then granted and the result
        // delivered by hand; the second link comes after, when the permission is already held.
        shadowOf(s.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        s.follow("mobileapp://offlineasset_701&asset=Safety Basics")
        shadowOf(s.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE) // the user allows it
        // lastRequestedPermission holds the activity's request, so its code and permissions are
        // echoed back with PERMISSION_GRANTED.
        shadowOf(s.main.get()).lastRequestedPermission.let { s.main.get().onRequestPermissionsResult(it.requestCode, it.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED)) }
        s.follow("mobileapp://offlineasset_702&asset=Safety Basics")
        // all() on an empty list is true, so the size check is what requires both asset rows.
        s.settle { assets().size == 2 && assets().all { it.status == STATUS_DOWNLOADED } }
        openCourse(R.id.offlineassetfolderfrag, R.id.offlineassetlistview)
        val list = s.list(R.id.offlineassetlistview)
        // Row order is not assumed; each row is found by the file name it shows.
        val names = (0..1).map { s.row(list, it).findViewById<TextView>(R.id.videoName).text.toString() }
        val pdf = s.row(list, names.indexOf("checklist.pdf"))
        val video = s.row(list, names.indexOf("extinguisher.mp4"))

        s.tap(video)
        val player = s.launch(AssetPreviewActivity::class.java, s.startedActivity()!!).get()
        // The video's own stored path is what the WebView must load.
        val path = assets().single { it.assetId == "702" }.localFilePath!!
        assertEquals("file://$path", shadowOf(player.findViewById<WebView>(R.id.webview)).lastLoadedUrl)

        // An activity accepting VIEW intents for content URIs is registered so the PDF has an app
        // to go to.
        val viewer = ComponentName("org.example.viewer", "org.example.viewer.View")
        shadowOf(s.app.packageManager).addActivityIfNotPresent(viewer)
        shadowOf(s.app.packageManager).addIntentFilterForActivity(viewer,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("content") })
        s.tap(pdf)
        val preview = s.launch(AssetPreviewActivity::class.java, s.startedActivity()!!).get()
        val offered = shadowOf(preview).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, offered.action)
        // The offered URI comes from the app's FileProvider and grants read access to the
        // receiving app.
        assertEquals("com.sap.litmos.release.fileProvider", offered.data!!.authority)
        assertTrue(offered.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val pdfPath = assets().single { it.assetId == "701" }.localFilePath!!
        // The downloaded PDF must be 40 × 1024 = 40,960 bytes, and the provider must serve exactly
        // those bytes.
        assertEquals(40 * 1024L, File(pdfPath).length())
        assertArrayEquals(File(pdfPath).readBytes(), s.app.contentResolver.openInputStream(offered.data!!)!!.readBytes())

        s.click(pdf, R.id.delFolders)
        // Only the PDF row goes; the video row stays.
        s.settle { assets().size == 1 }
        assertFalse(File(pdfPath).exists())
    }

    /** Unfinished packages and assets show their progress, open nothing and are cancelled once confirmed. */
    @Test
    fun unfinishedPackagesAndAssetsAreCancelled() {
        // The predicate matches request paths starting with /media/, and the rows are then
        // expected to stay at 0%.
        s.refuse = { it.path.startsWith("/media/") }
        s.follow(scormLink)
        s.follow("mobileapp://offlineasset_701&asset=Safety Basics")
        s.settle { packages().isNotEmpty() && assets().isNotEmpty() }
        // The same checks run for the package list and the asset list; left is the row query that
        // must end empty.
        for ((folders, list, left) in listOf(Triple(R.id.offlinescormfolderfrag, R.id.offlinescormlistview, ::packages),
                                             Triple(R.id.offlineassetfolderfrag, R.id.offlineassetlistview, ::assets))) {
            openCourse(folders, list)
            val row = s.row(s.list(list), 0)
            assertEquals("0%", row.findViewById<TextView>(R.id.txtPercentage).text)
            s.tap(row)
            // Tapping an unfinished row must start no activity.
            assertNull(s.startedActivity())
            s.click(row, R.id.txtCancel)
            // The rows go only after the cancellation is confirmed.
            s.confirm()
            s.settle { left().isEmpty() }
        }
    }

    /** Deleting a course folder removes its videos, packages or assets with their files, and no other folder's. */
    @Test
    fun courseFoldersAreDeletedWithTheirContent() {
        // Both courses use video 501 under course id 301, so the two folders differ only by course
        // name.
        s.follow("mobileapp://offline_501&course=Safety Basics&courseId=301")
        s.follow(scormLink)
        s.follow("mobileapp://offlineasset_701&asset=Safety Basics")
        val videos = { s.query { getFilesForCourse("Safety Basics").blockingFirst() } }
        s.settle { videos().singleOrNull()?.status == STATUS_DOWNLOADED && packages().singleOrNull()?.isConfirgurationSynced == true &&
                assets().singleOrNull()?.status == STATUS_DOWNLOADED }
        // The three Safety Basics paths are recorded here so the end of the test can check that
        // each file is gone.
        val files = listOf(videos().single().localFilePath!!, packages().single().localFilePath!!.removeSuffix(".zip"), assets().single().localFilePath!!)
        s.follow("mobileapp://offline_501&course=Forklift Safety&courseId=301")
        s.settle { s.query { getFilesForCourse("Forklift Safety").blockingFirst() }.singleOrNull()?.status == STATUS_DOWNLOADED }
        s.open(R.id.offlinefolderfrag)
        // Row order is not assumed; the Forklift Safety row is picked from the two by its name.
        val forklift = s.list(R.id.offlinefolderlistview).let { list -> (0..1).map { s.row(list, it) }.single { it.findViewById<TextView>(R.id.videoName).text == "Forklift Safety" } }
        s.tap(forklift, 400f, 200f)
        s.tap(forklift, 990f) // its Delete, shown by the swipe
        s.settle { s.query { getFilesForCourse("Forklift Safety").blockingFirst() }.isEmpty() }
        s.tap(s.row(s.list(R.id.offlinefolderlistview), 0), 990f) // just after the delete, a tap at the row's end opens it
        // The folder opened is the remaining course's, read from its courseName argument.
        assertEquals("Safety Basics", s.current().requireArguments().getString("courseName"))
        // The Safety Basics video survived the other folder's deletion.
        assertEquals(1, videos().size)
        for ((folders, list, left) in listOf(Triple(R.id.offlinefolderfrag, R.id.offlinefolderlistview, videos),
                Triple(R.id.offlinescormfolderfrag, R.id.offlinescormlistview, ::packages), Triple(R.id.offlineassetfolderfrag, R.id.offlineassetlistview, ::assets))) {
            s.open(folders)
            s.click(s.row(s.list(list), 0), R.id.delFolders)
            s.settle { left().isEmpty() }
            // Each emptied list must show its empty message.
            assertEquals(android.view.View.VISIBLE, s.current().requireView().findViewById<android.view.View>(R.id.empty_message_txt).visibility)
        }
        // an asset of another course lands while the emptied asset folders are shown: its name is listed, not the deleted one's
        s.query { insertAll(AssetFile(fileName = "forklift.pdf", courseName = "Forklift Safety")) }
        s.settle()
        assertEquals("Forklift Safety", s.row(s.list(R.id.offlineassetlistview), 0).findViewById<TextView>(R.id.videoName).text)
        // None of the three Safety Basics files remains on disk.
        assertTrue(files.none { File(it).exists() })
    }
}
