/*
 * Each test signs in through the base class, then checks what a MainActivity does with the stored
 * session and preferences: the drawer array it lists for the instructor and offline-SCORM flags,
 * the destination each drawer label reaches, the domain's colour and logo, the rate prompt,
 * logging out online and offline, and the cast options named in the manifest. Settings are changed
 * before main() is called again, so each assertion is made on the activity built after the change.
 * The cast test reads only the manifest metadata and never signs in.
 */
package com.sap.litmos.release

import android.app.AlertDialog
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Environment
import android.widget.ImageView
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import android.net.ConnectivityManager
import android.net.NetworkInfo
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.media.MediaIntentReceiver
import com.google.android.material.appbar.AppBarLayout
import com.milaro.mvvmtemplate.data.DataManager
import com.sap.litmos.data.remote.NetworkServiceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast

/** The app shell after a sign-in: drawer, branding, rate prompt, log out, cast options. */
class MainActivityTest : SignedInTest() {

    @Test
    fun drawerRowsOpenTheirScreens() {
        signIn()
        val main = main()
        // The default sign-in is the learner, whose drawer must match the navigation2 array item
        // for item.
        assertEquals(app.resources.getStringArray(R.array.navigation2).toList(), main.menuList.toList())
        val screens = mapOf(R.string.course_library to R.id.courselibfrag, R.string.live_sessions to R.id.livesessionfrag,
            R.string.achievements to R.id.achievementfrag, R.string.messages to R.id.messagefrag,
            R.string.profile_settings to R.id.userprofilefrag, R.string.offline_content to R.id.offlinefolderfrag,
            R.string.offline_scorm to R.id.offlinescormfolderfrag, R.string.assets to R.id.offlineassetfolderfrag,
            R.string.home to R.id.homefrag)
        // Labels are tapped one after another, each from the screen the previous tap left, so
        // every row must navigate from any of these destinations.
        for ((label, screen) in screens) {
            main.tap(label)
            waitFor { true }
            assertEquals(screen, main.navHost.navController.currentDestination!!.id)
        }
    }

    @Test
    fun menuFollowsTheInstructorAndScormFlags() {
        signIn("instructor", "teach123")
        // Signing in as the instructor with default settings gives the navigation array.
        assertEquals(app.resources.getStringArray(R.array.navigation).toList(), main().menuList.toList())
        // commit() writes at once, so the next main() already reads offline SCORM as off and must
        // list navigation1.
        app.getSharedPreferences("litmospref", 0).edit().putBoolean("keyenableofflinescorm", false).commit()
        val main = main()
        assertEquals(app.resources.getStringArray(R.array.navigation1).toList(), main.menuList.toList())
        main.tap(R.string.instructor)
        waitFor { true }
        assertEquals(R.id.instructorfrag, main.navHost.navController.currentDestination!!.id)
        // Saving the same token with the instructor flag false makes a new activity fall back to
        // the navigation3 array.
        prefs.saveUser("learner", prefs.getAccessToken!!, false)
        assertEquals(app.resources.getStringArray(R.array.navigation3).toList(), main().menuList.toList())
    }

    @Test
    fun brandingColourLogoAndRatePromptOnTheFifthLogin() {
        signIn()
        // At a login count of four no prompt appears; at five the prompt opens and the count is
        // reset to 0.
        prefs.saveLoginCount(4)
        main()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // the domain's nav logo, where domain selection saves it
        val logo = OkHttpClient().newCall(Request.Builder().url(prefs.getNavLogoUrl!!).build()).execute().body()!!.bytes()
        // The logo is fetched from the saved nav logo URL and written to this path so the shell
        // finds it there; the shadow bitmap's description then shows it was loaded from this file
        // and scaled to 80 x 80.
        val file = File(Environment.getExternalStorageDirectory(), "Litmos/Images/NavLogoUrl.png").apply { parentFile!!.mkdirs() }
        file.writeBytes(logo)
        prefs.saveLoginCount(5)
        val main = main()
        assertEquals(0xFF1F6FB2.toInt(), (main.findViewById<AppBarLayout>(R.id.appbar).background as ColorDrawable).color)
        val shown = (main.findViewById<ImageView>(R.id.home_logo).drawable as BitmapDrawable).bitmap
        assertEquals("Bitmap for " + Uri.fromFile(file) + " scaled to 80 x 80", shadowOf(shown).description)
        val prompt = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(main.getString(R.string.rate_app_title), shadowOf(prompt).title)
        assertEquals(0, prefs.getLoginCount)
    }

    @Test
    fun logoutPostsLogOutAndReturnsToStart() {
        signIn()
        val token = prefs.getAccessToken!!
        // A controller of its own lets the test destroy this activity once logout has made it
        // finish.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        main.tap(R.string.logout)
        waitFor { main.isFinishing }
        controller.destroy()
        assertNull(prefs.getAccessToken)
        // The token from before logout is tried again; an invalid_token reply shows that logout
        // ended the server's session too.
        val profile = DataManager(NetworkServiceManager()).getUserProfile("1001", token).blockingFirst().body()!!.string()
        assertTrue("the server's session is closed", profile.contains("invalid_token"))
        assertEquals(StartActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun offlineTheShellShowsOfflineContentAndKeepsTheSession() {
        signIn()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // Wi-Fi is reported disconnected, and pause then resume makes the shell look at
        // connectivity again and open the offline folder.
        shadowOf(connectivity).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, false))
        controller.pause().resume()
        assertEquals(R.id.offlinefolderfrag, main.navHost.navController.currentDestination!!.id)
        main.tap(R.string.offline_scorm) // another offline screen stays when the shell resumes again
        controller.pause().resume()
        assertEquals(R.id.offlinescormfolderfrag, main.navHost.navController.currentDestination!!.id)
        // Logging out offline only shows the connect-to-internet toast: the token stays stored and
        // the activity keeps running.
        main.tap(R.string.logout)
        assertEquals(main.getString(R.string.connect_internet), ShadowToast.getTextOfLatestToast())
        assertNotNull(prefs.getAccessToken)
        assertTrue(!main.isFinishing)
    }

    @Test
    fun castOptionsProviderIsRegistered() {
        val meta = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA).metaData
        // single() fails unless exactly one metadata value ends with CastOptionsProvider, and that
        // class is built by reflection.
        val name = meta.keySet().map { meta.getString(it) }.single { it!!.endsWith("CastOptionsProvider") }
        val options = (Class.forName(name).newInstance() as OptionsProvider).getCastOptions(app)
        assertEquals("CC1AD845", options.receiverApplicationId)
        val notification = options.castMediaOptions.notificationOptions
        assertEquals(MediaPlayerActivity::class.java.name, notification.targetActivityClassName)
        // The compact-view indices must pick, in this order, the toggle-playback and stop-casting
        // actions from the notification's list.
        assertEquals(listOf(MediaIntentReceiver.ACTION_TOGGLE_PLAYBACK, MediaIntentReceiver.ACTION_STOP_CASTING),
            notification.compatActionIndices.map { notification.actions[it] })
    }
}
