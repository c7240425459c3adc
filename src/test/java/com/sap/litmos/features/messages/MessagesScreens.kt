package com.sap.litmos.features.messages

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.milaro.mvvmtemplate.data.DataManager
import com.sap.litmos.data.model.GetMessageResponse
import com.sap.litmos.data.remote.NetworkServiceManager
import com.sap.litmos.features.drag
import com.sap.litmos.release.MainActivity
import com.sap.litmos.release.R
import com.sap.litmos.utils.SharedPrefManager
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.server.LmsBackEnd
import stubs.server.StandInServer
import java.time.Duration

/**
 * The messages screens as a user reaches them: signed in to the stand-in server as the learner, MainActivity
 * started, the side menu's Messages opened. Helpers find the screen shown, tap its rows and menu items, and
 * wait for the server's replies to reach the main looper.
 */
abstract class MessagesScreens {
    val server = StandInServer()
    val backEnd = LmsBackEnd(server.url)
    lateinit var activity: MainActivity

    @Before
    fun signIn() {
        server.handlers += backEnd
        server.start()
        System.setProperty("lms.server", server.url)
        val login = dm.login("1001", "learner", "learn123").blockingFirst()
        SharedPrefManager.getInstance(RuntimeEnvironment.getApplication()).apply {
            setDomainName("demo", "1001")
            saveUser("learner", login.accessToken, login.isInstructor)
        }
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.navHost.navController.navigate(R.id.messagefrag)
        settle()
    }

    @After
    fun stop() {
        server.stop()
        System.clearProperty("lms.server")
    }

    val screen: Fragment get() = activity.navHost.childFragmentManager.primaryNavigationFragment!!

    fun <T : View> view(id: Int): T = screen.requireView().findViewById(id)

    /** Lets replies from the io threads reach the main looper until it stays quiet for half a second. */
    fun settle() {
        val looper = shadowOf(Looper.getMainLooper())
        var quiet = 0
        while (quiet < 10) {
            looper.idleFor(Duration.ofMillis(20))
            Thread.sleep(30)
            quiet = if (looper.isIdle) quiet + 1 else 0
        }
    }

    /** Idles the main looper until the condition holds (a timer or the io threads may still be on their way). */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
        settle()
    }

    /** A dialog the screen opened on its fragment manager, by its tag. */
    fun dialog(tag: String) = activity.navHost.childFragmentManager.findFragmentByTag(tag) as DialogFragment

    /** Confirms the alert the screen shows. */
    fun confirm() = tap((ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE))

    val org = "1001"
    val token get() = SharedPrefManager.getInstance(activity).getAccessToken!!
    val dm = DataManager(NetworkServiceManager())

    /** The list, laid out on a phone-sized screen so its rows exist. */
    fun rows(listId: Int, root: View = screen.requireView()): RecyclerView = root.findViewById<RecyclerView>(listId).apply {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
    }

    fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    fun tap(view: View) {
        view.performClick()
        settle()
    }

    /** Taps an item the screen shows in the toolbar's menu. */
    fun menu(id: Int) {
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        check(menu.findItem(id)?.isVisible == true) { "no menu item" }
        menu.performIdentifierAction(id, 0)
        settle()
    }

    /** The user presses Back. */
    fun back() {
        activity.onBackPressed()
        settle()
    }

    /** Moves a finger over the view from x `from` to x `to`: a swipe, or a tap when both are the same. */
    fun touch(view: View, from: Float, to: Float) {
        drag(view, from, to)
        settle()
    }

    /** The threads the stand-in server lists for the learner (none: the inbox; else a folder, Sent or a search). */
    fun threads(search: String? = null): List<GetMessageResponse> {
        val json = (if (search == null) dm.getMessages(org, token, 0, 20) else dm.getFolderMessages(org, token, 0, 20, search))
            .blockingFirst().body()!!.string()
        return Gson().fromJson(json, Array<GetMessageResponse>::class.java).toList()
    }
}
