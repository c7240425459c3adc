package com.sap.litmos.release

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.LmsBackEnd
import stubs.server.StandInServer

/**
 * The app's start on its host (not a test: its name keeps it out of `mvn test`). Robolectric launches
 * StartActivity, the manifest's launcher (or, given -Dlink=<uri>, the deep link), while the stand-in server
 * plays the back ends on localhost; the storage permission counts as granted. Once the screen is quiet it
 * prints the activity and each visible view: class, id and text. An activity the screen opens is followed.
 *   mvn -q test -Dtest=AppStart [-Dlink='litmos://sso?token=…&user=…&domain=demo&orgId=1001']
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val server = StandInServer().apply { handlers += LmsBackEnd(url) }.start()
        System.setProperty("lms.server", server.url)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        try {
            val link = System.getProperty("link")
            var intent: Intent? = if (link.isNullOrEmpty()) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                                  else Intent(Intent.ACTION_VIEW, Uri.parse(link))
            var activityClass: Class<out Activity> = StartActivity::class.java
            while (intent != null) {
                val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
                settle()
                intent = shadowOf(activity).nextStartedActivity
                if (intent == null || intent.component == null) {
                    println("Screen: ${activity.javaClass.simpleName}")
                    printViews(activity.window.decorView, "  ")
                    intent = null
                } else {
                    @Suppress("UNCHECKED_CAST")
                    activityClass = Class.forName(intent.component!!.className) as Class<out Activity>
                }
            }
        } finally {
            server.stop()
            System.clearProperty("lms.server")
        }
    }

    /** Lets replies from the background threads reach the main looper until a second passes without any. */
    private fun settle() {
        val looper = shadowOf(Looper.getMainLooper())
        var quiet = 0
        while (quiet < 10) {
            looper.idle()
            Thread.sleep(100)
            quiet = if (looper.isIdle) quiet + 1 else 0
        }
    }

    private fun printViews(view: View, indent: String) {
        if (!view.isShown) return
        val id = if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        val text = (view as? TextView)?.text?.toString()?.takeIf { it.isNotEmpty() }
        println(indent + view.javaClass.simpleName + (id?.let { " #$it" } ?: "") + (text?.let { " \"$it\"" } ?: ""))
        if (view is ViewGroup) for (i in 0 until view.childCount) printViews(view.getChildAt(i), "$indent  ")
    }
}
