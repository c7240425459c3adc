package com.sap.litmos.features

import com.sap.litmos.freshInstall
import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.milaro.mvvmtemplate.data.DataManager
import com.sap.litmos.data.local.AppDatabase
import com.sap.litmos.data.local.DBDao
import com.sap.litmos.data.remote.NetworkServiceManager
import com.sap.litmos.features.webscreens.BaseWebFragment
import com.sap.litmos.release.MainActivity
import com.sap.litmos.release.R
import com.sap.litmos.utils.SharedPrefManager
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetwork
import stubs.server.Handler
import stubs.server.LmsBackEnd
import stubs.server.Reply
import stubs.server.Request
import stubs.server.StandInServer

/** A finger down on the view at x `from`, moved to x `to` and lifted: a swipe, or a tap when both are the same. */
fun drag(view: View, from: Float, to: Float) {
    for ((action, x) in listOf(MotionEvent.ACTION_DOWN to from, MotionEvent.ACTION_MOVE to to, MotionEvent.ACTION_UP to to)) {
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 10f, 0))
    }
}

/**
 * The offline screens as a learner reaches them: the stand-in server, the learner of domain demo signed in, the
 * course pages' download links that put content on disk and into Room, and the offline menus.
 */
class OfflineSupport {
    val server = StandInServer()
    val backEnd = LmsBackEnd(server.url)
    val app get() = RuntimeEnvironment.getApplication()
    val prefs get() = SharedPrefManager.getInstance(app)
    val dao: DBDao get() = AppDatabase.getInstance(app)!!.daoAccess()
    lateinit var main: ActivityController<MainActivity>
    /** Requests the network drops (answered 503) while it holds. */
    var refuse: (Request) -> Boolean = { false }
    private val cm get() = app.getSystemService(ConnectivityManager::class.java)
    private val link by lazy { cm.activeNetworkInfo to (cm.activeNetwork ?: ShadowNetwork.newInstance(1)) }

    fun start() {
        server.handlers += Handler { if (refuse(it)) Reply(503, ByteArray(0)) else null }
        server.handlers += backEnd
        server.start()
        System.setProperty("lms.server", server.url)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        freshInstall()
        val dm = DataManager(NetworkServiceManager())
        prefs.saveDomainPreferences(dm.getDomainSettings("demo", server.url).blockingFirst())
        prefs.saveUser("learner", dm.login("1001", "learner", "learn123").blockingFirst().accessToken!!, false)
        prefs.saveIsLoginSuccess(true)
        BaseFragment.isSyncDone = false
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
    }

    fun stop() {
        server.stop()
        System.clearProperty("lms.server")
        freshInstall()
    }


    /** Room refuses the main thread. */
    fun <T : Any> query(block: DBDao.() -> T): T = Single.fromCallable { dao.block() }.subscribeOn(Schedulers.io()).blockingGet()

    /** Idles the main looper while background work lands, until until() holds (10 s at most). */
    fun settle(until: () -> Boolean = { true }) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 10_000
        var quiet = 0
        while (quiet < 3 || !until()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            looper.idle()
            Thread.sleep(50)
            quiet = if (looper.isIdle) quiet + 1 else 0
        }
    }

    /** A course page's link, followed as the page's WebView would. */
    fun follow(link: String) {
        val web = current() as BaseWebFragment
        web.view!!.findViewById<android.webkit.WebView>(R.id.webview).let { shadowOf(it).webViewClient.shouldOverrideUrlLoading(it, link) }
        settle()
    }

    fun current(): Fragment = main.get().navHost.childFragmentManager.primaryNavigationFragment!!

    fun open(destination: Int) {
        main.get().navHost.navController.navigate(destination)
        settle()
    }

    fun list(id: Int): RecyclerView = current().requireView().findViewById<RecyclerView>(id).also { it.measure(0, 0); it.layout(0, 0, 1000, 2000) }

    fun row(list: RecyclerView, position: Int): View = list.findViewHolderForAdapterPosition(position)!!.itemView

    /** A finger on the row, dispatched through it as its list does, moved from x `from` to x `to`: a tap, or a swipe when they differ. */
    fun tap(row: View, from: Float = 50f, to: Float = from) {
        drag(row, from, to)
        settle()
    }

    fun startedActivity(): Intent? = shadowOf(main.get()).nextStartedActivity

    fun click(row: View, id: Int) {
        row.findViewById<View>(id).performClick()
        settle()
    }

    /** Answers the confirmation dialog shown last. */
    fun confirm() {
        (ShadowAlertDialog.getLatestDialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
    }

    /** Offline, the device has no network and the server is out of reach; online again, the screens are told. */
    fun online(connected: Boolean) {
        shadowOf(cm).setActiveNetworkInfo(if (connected) link.first else null)
        refuse = { !connected }
        shadowOf(cm).networkCallbacks.forEach { if (connected) it.onAvailable(link.second) else it.onLost(link.second) }
        settle()
    }

    fun <A : Activity> launch(type: Class<A>, intent: Intent): ActivityController<A> =
        Robolectric.buildActivity(type, intent).setup().also { settle() }
}
