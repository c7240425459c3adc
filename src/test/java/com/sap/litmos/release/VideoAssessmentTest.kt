package com.sap.litmos.release

import android.Manifest
import android.content.pm.PackageManager
import android.hardware.Camera
import android.os.Looper
import android.webkit.WebView
import com.syrovik.androidsdk.SdkTestSupport
import com.syrovik.androidsdk.Syrovik
import com.syrovik.androidsdk.net.ZHttpClient
import com.syrovik.androidsdk.ui.activities.CameraRecorderActivity
import com.syrovik.androidsdk.widgets.cameraview.CameraView
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.Handler
import stubs.server.Reply
import stubs.server.SdkBackEnd
import java.io.File
import java.io.IOException
import java.time.Duration

/** A video assessment link: record with the SDK, upload, and mark the module with the video. */
class VideoAssessmentTest : SignedInTest() {
    /**
     * This second server answers the SDK's own requests and is started per test.
     */
    private val sdk = SdkBackEnd()

    @After
    fun stopSdk() {
        // ShadowCamera's camera info is static, so it is cleared here or later tests would still
        // see the back camera.
        sdk.stop()
        ShadowCamera.clearCameraInfo()
    }

    @Test
    fun recordingIsUploadedAndMarked() {
        SdkTestSupport.newProcess()
        // Port 0 lets the system pick a free port, and the SDK client is pointed at the resulting
        // URL.
        ZHttpClient.setBaseUrl(sdk.start(0).url())
        // Grants camera, audio and storage permissions and reports camera and microphone features,
        // so the recorder has everything it may ask for.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true)
        // Adds one back-facing camera, with id 0.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        signIn()
        val main = main()
        val web = main.findViewById<WebView>(R.id.webview)
        // Calls the WebView client directly, as following the link on a page would. The module id
        // 501 follows videoassessment_, and the other fields are separated by &.
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web,
            "mobileapp://videoassessment_501&token=app-token&auth=server-token&time-limit=90&CourseId=301")
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(SyrovikActivity::class.java.name, intent.component!!.className)
        // time-limit=90 arrives as the long 90L, and moduleID is 501, taken from the link's
        // prefix.
        assertEquals(listOf("app-token", "server-token", 90L, "301", "501"),
            listOf("appToken", "serverToken", "timeLimit", "CourseId", "moduleID").map { intent.extras!!.get(it) })

        val syrovik = Robolectric.buildActivity(SyrovikActivity::class.java, intent).setup().get()
        // SyrovikActivity starts the recorder once it is set up.
        val recorderIntent = shadowOf(syrovik).nextStartedActivity
        val recorder = Robolectric.buildActivity(CameraRecorderActivity::class.java, recorderIntent)
            .apply { get().setTheme(androidx.appcompat.R.style.Theme_AppCompat) }.setup().get()
        recorder.findViewById<android.view.View>(com.syrovik.androidsdk.R.id.v_start_stop).performClick()
        // Three seconds of looper time let the recording run before its output is written.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val video = "camera frames".toByteArray()
        // Writes known bytes to the shadow recorder's output path; these bytes must reach the SDK
        // server.
        File(shadowOf(recorder.findViewById<CameraView>(com.syrovik.androidsdk.R.id.cv).recorder).outputPath).writeBytes(video)
        recorder.findViewById<android.view.View>(com.syrovik.androidsdk.R.id.v_send_and_close).performClick()

        // singleOrNull stays null until exactly one marking has arrived; the upload and marking
        // get up to 20 seconds.
        val marked = waitFor(20_000) { backEnd.assessments.singleOrNull() }
        // The video id comes from the SDK server, so it is removed before comparing. The rest must
        // name user 1, module 501 and course 301.
        assertEquals(mapOf("user" to "1", "module" to "501", "course" to "301"), marked - "video")
        // getValue throws if the SDK server holds no video under the id the marking named.
        assertArrayEquals(video, sdk.videos.getValue(marked.getValue("video")).file)
        waitFor { ShadowToast.getTextOfLatestToast() == syrovik.getString(R.string.video_uploaded) }
    }

    @Test
    fun aFailedUploadOrMarkingTakesTheProgressAwayAndNoAppTokenClosesTheScreen() {
        SdkTestSupport.newProcess()
        ZHttpClient.setBaseUrl(sdk.start(0).url())
        signIn()
        val main = main()
        val web = main.findViewById<WebView>(R.id.webview)
        // Each call follows a link with a different token part and builds the SyrovikActivity it
        // starts.
        fun open(link: String): SyrovikActivity {
            shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "mobileapp://videoassessment_501&$link&auth=server-token&time-limit=90&CourseId=301")
            return Robolectric.buildActivity(SyrovikActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        }
        // Takes the callback from the SDK's recorder config so its steps can be called without
        // recording.
        val callback = open("token=app-token").let { Syrovik.getInstance(it).recorderConfig.callback }
        callback.uploadingStarted("video-token")
        callback.error(IOException("Upload failed"))
        // An upload error closes the progress dialog that uploadingStarted showed and toasts
        // task_failed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(app.getString(R.string.task_failed), ShadowToast.getTextOfLatestToast())
        // Inserted at index 0 to answer the marking request with 500; returning null passes every
        // other path on.
        server.handlers.add(0, Handler { if (it.path.endsWith("/VideoAssessmentMarking")) Reply(500, ByteArray(0)) else null })
        callback.uploadingStarted("video-token")
        callback.uploaded("video.mp4", "video-token")
        // The toast carries the status 500 of the failed marking.
        waitFor { ShadowToast.getTextOfLatestToast()!!.contains("500") }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // moduleName=none leaves out token=, and the activity is already finishing after setup.
        assertTrue(open("moduleName=none").isFinishing)
    }
}
