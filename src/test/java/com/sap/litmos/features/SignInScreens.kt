package com.sap.litmos.features

import com.sap.litmos.freshInstall
import android.Manifest
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import com.sap.litmos.data.local.AppDatabase
import com.sap.litmos.data.local.TwoFactorAuthSettingsFile
import com.sap.litmos.features.login.LoginFragment
import com.sap.litmos.release.R
import com.sap.litmos.release.StartActivity
import com.sap.litmos.utils.SharedPrefManager
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.server.Handler
import stubs.server.LmsBackEnd
import stubs.server.StandInServer
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** StartActivity under Robolectric, driven as a user drives it, against the stand-in server on localhost. */
abstract class SignInScreens {
    val server = StandInServer()
    val backEnd = LmsBackEnd(server.url)
    /** The API calls the server was asked for, by name (GetDomainRegion, login, SendVerificationCode, …). */
    val calls = CopyOnWriteArrayList<String>()
    val app get() = RuntimeEnvironment.getApplication()
    val prefs get() = SharedPrefManager.getInstance(app)
    lateinit var activity: StartActivity

    @Before
    fun startServer() {
        server.handlers += Handler { calls += it.path.substringAfterLast('/'); null }
        server.handlers += backEnd
        server.start()
        System.setProperty("lms.server", server.url)
        freshInstall()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    @After
    fun stopServer() {
        server.stop()
        System.clearProperty("lms.server")
        AppDatabase.getInstance(app)?.close()
        freshInstall()
    }


    fun start(): StartActivity {
        activity = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        settle()
        return activity
    }

    /** The screen shown in the start graph's host. */
    val screen: Fragment?
        get() = (activity.supportFragmentManager.findFragmentById(R.id.navHost) as NavHostFragment)
            .childFragmentManager.primaryNavigationFragment

    fun <T : View> view(id: Int): T = screen!!.requireView().findViewById(id)

    fun type(id: Int, text: String) = view<EditText>(id).setText(text)

    /** A tap a moment after the last one (the screens drop taps less than a second apart). */
    fun tap(id: Int) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        view<View>(id).performClick()
    }

    /** Runs the main looper while the server, the io threads and Picasso's dispatcher answer, until done() holds (or, with none, until quiet). */
    fun settle(done: (() -> Boolean)? = null) {
        val looper = shadowOf(Looper.getMainLooper())
        var quiet = 0
        val until = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < until) {
            looper.idleFor(Duration.ofMillis(50)) // the clock moves on as the real time does
            if (done?.invoke() == true) return
            Thread.sleep(50)
            quiet = if (looper.isIdle) quiet + 1 else 0
            if (done == null && quiet >= 8) return
        }
        if (done != null) fail("the screen did not get there in time")
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    fun nextActivity(): Intent? = shadowOf(activity).nextStartedActivity

    /** From a fresh start: the company domain typed in, on to the login form. */
    fun atLogin(domain: String = "demo") {
        start()
        type(R.id.edtDomain, domain)
        tap(R.id.btnContinue)
        settle { screen is LoginFragment }
        settle()
    }

    fun signIn(user: String, password: String) {
        type(R.id.edtUsername, user)
        type(R.id.edtPassword, password)
        tap(R.id.btnLogin)
    }

    fun <T> inBackground(work: () -> T): T = Single.fromCallable(work).subscribeOn(Schedulers.io()).blockingGet()

    fun twoStepSettings(user: String): TwoFactorAuthSettingsFile? =
        inBackground { listOfNotNull(AppDatabase.getInstance(app)!!.daoAccess().getTwoFactAuthSettings("demo", user)) }.firstOrNull()
}
