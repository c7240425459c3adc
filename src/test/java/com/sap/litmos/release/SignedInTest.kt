/*
 * Base for main-screen tests: each test gets its own StandInServer with the LmsBackEnd handler
 * installed, publishes its URL in the lms.server system property, and resets app state with
 * freshInstall before and after. signIn replays the domain lookup and login through DataManager
 * against that server and writes the resulting preferences, so subclasses call it before building
 * MainActivity with main(). tap and waitFor then drive the navigation drawer and Robolectric's
 * main looper.
 */
package com.sap.litmos.release

import com.sap.litmos.freshInstall
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import com.milaro.mvvmtemplate.data.DataManager
import com.sap.litmos.data.model.DomainSelectionResponse
import com.sap.litmos.data.remote.NetworkServiceManager
import com.sap.litmos.utils.SharedPrefManager
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.LmsBackEnd
import stubs.server.StandInServer

/** Main-screen tests start signed in against the stand-in server, with the preferences a sign-in leaves. */
@RunWith(RobolectricTestRunner::class)
abstract class SignedInTest {
    /**
     * JUnit builds a new instance for each test method, so each test has its own server and
     * handler list.
     */
    val server = StandInServer()
    val backEnd = LmsBackEnd(server.url)
    /**
     * These are getters, so each read returns the running test's application and preferences.
     */
    val app get() = RuntimeEnvironment.getApplication()
    val prefs get() = SharedPrefManager.getInstance(app)

    @Before
    fun startServer() {
        // The back end is appended; tests that need a failing route insert their own handler at
        // index 0.
        server.handlers += backEnd
        server.start()
        System.setProperty("lms.server", server.url)
        freshInstall()
    }

    @After
    fun stopServer() {
        server.stop()
        // Cleared so later tests do not see this server's URL; freshInstall runs again so each
        // test starts and ends with the same reset.
        System.clearProperty("lms.server")
        freshInstall()
    }


    /** What DomainSelectionFragment and LoginFragment store for this user of the demo domain. */
    fun signIn(user: String = "learner", password: String = "learn123") {
        val dm = DataManager(NetworkServiceManager())
        // blockingFirst waits for the first emission, so the domain settings are stored before
        // login reads domain.orgId.
        val domain: DomainSelectionResponse = dm.getDomainSettings("demo", server.url).blockingFirst()
        prefs.saveDomainPreferences(domain)
        val login = dm.login(domain.orgId, user, password).blockingFirst()
        prefs.saveUser(login.email, login.accessToken, login.isInstructor)
        // Keeps only the part before the last hyphen: a culture of en-US is saved as en, and one
        // with no hyphen is saved whole.
        prefs.saveCulture(login.culture.substringBeforeLast("-"))
        prefs.saveIsLoginSuccess(true)
    }

    /** Taps the drawer row with this label. */
    fun MainActivity.tap(label: Int) {
        // The list is measured and laid out by hand so that it creates its child rows. first
        // throws NoSuchElementException if no row carries the label text as its R.id.options tag.
        val list = findViewById<RecyclerView>(R.id.navigationListView).apply { measure(0, 0); layout(0, 0, 1000, 4000) }
        (0 until list.childCount).map { list.getChildAt(it) }.first { it.getTag(R.id.options) == getString(label) }.performClick()
    }

    /**
     * setup runs create, start, post-create, resume and visible; tests call signIn before this.
     */
    fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Idles the main looper until the condition holds (Rx io work posts its results there). */
    fun <T> waitFor(timeoutMs: Long = 10_000, what: () -> T?): T {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            // A null or false result means keep waiting, and any other value is returned. For
            // example, waitFor { true } idles the looper once and returns.
            what()?.takeIf { it != false }?.let { return it }
            // The deadline is checked only after an attempt, so at least one attempt runs even
            // with a zero timeout.
            if (System.currentTimeMillis() > end) throw AssertionError("timed out")
            // The pause gives io-thread work time to post its results before the next idle.
            Thread.sleep(20)
        }
    }
}
