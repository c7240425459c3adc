package com.sap.litmos.features

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Environment
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.sap.litmos.data.local.AppDatabase
import com.sap.litmos.data.local.TwoFactorAuthSettingsFile
import com.sap.litmos.features.domainsearch.DomainSearchFragment
import com.sap.litmos.features.domainselection.DomainSelectionFragment
import com.sap.litmos.features.googleAuthentication.GoogleAuthenticationFragment
import com.sap.litmos.features.login.LoginFragment
import com.sap.litmos.features.twoStepAuthentication.TwoStepVerifyFragment
import com.sap.litmos.release.MainActivity
import com.sap.litmos.release.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar

/** Company domain, domain search, login, two-step codes and the authenticator app, in StartActivity. */
@RunWith(RobolectricTestRunner::class)
class SignInTest : SignInScreens() {

    /**
     * Each call takes the next started intent from Robolectric's record of the activity, so as a
     * settle condition it holds once the intent taken is for MainActivity.
     */
    private val opensMain: () -> Boolean = { nextActivity()?.component?.className == MainActivity::class.java.name }

    /**
     * The code is read from the latest message in the back end's outbox, so after a resend it is
     * the new code.
     */
    private fun lastCode() = backEnd.outbox.last().substringAfter("your code is ")

    @Test
    fun chosenDomainIsSavedWithItsBrandingAndLeadsToLogin() {
        start()
        assertTrue(screen is DomainSelectionFragment)
        type(R.id.edtDomain, "demo")
        tap(R.id.btnContinue)
        settle { screen is LoginFragment }

        // Only the first two calls are checked: the region lookup and then the domain settings, in
        // that order.
        assertEquals(listOf("GetDomainRegion", "GetDomainSettings"), calls.take(2))
        assertEquals("1001", prefs.getOrgId)
        assertEquals("demo", prefs.getDomain)
        assertEquals(server.url, prefs.getBaseApi)
        // The base URL is the server URL plus the domain and a slash.
        assertEquals("${server.url}demo/", prefs.getBaseUrl)
        assertEquals("#1F6FB2", prefs.getNavBarColor)
        val images = File(Environment.getExternalStorageDirectory(), "Litmos/Images")
        // The logo images are saved in the background after the login form shows, so they are
        // waited for rather than asserted at once.
        settle { File(images, "LogoUrl.png").length() > 0 && File(images, "NavLogoUrl.png").length() > 0 }
    }

    @Test
    fun unknownOrEmptyDomainStaysOnDomainSelection() {
        start()
        type(R.id.edtDomain, "nosuchco")
        tap(R.id.btnContinue)
        settle { toast() != null }
        // The unknown domain is reported as not found after the server has been asked.
        assertEquals(app.getString(R.string.domain_not_found), toast())

        type(R.id.edtDomain, "")
        tap(R.id.btnContinue)
        settle()
        assertEquals(app.getString(R.string.enter_valid_domain), toast())
        // Exactly one call was made: the unknown domain stopped after the region lookup, and the
        // empty domain was refused before any request.
        assertEquals(listOf("GetDomainRegion"), calls)
        assertTrue(screen is DomainSelectionFragment)
        assertNull(prefs.getOrgId)
    }

    @Test
    fun domainSearchByEmailSendsTheDomainsAndReturns() {
        start()
        tap(R.id.btnSearchDomain)
        settle { screen is DomainSearchFragment }
        type(R.id.edtEmail, "learner@demo.lms.example")
        tap(R.id.btnSearch)
        settle { screen is DomainSelectionFragment }

        assertEquals(app.getString(R.string.email_search_domains), toast())
        assertEquals(listOf("To learner@demo.lms.example: your domains are demo"), backEnd.outbox)
    }

    @Test
    fun emptyOrMalformedEmailIsRefusedWithoutAsking() {
        start()
        tap(R.id.btnSearchDomain)
        settle { screen is DomainSearchFragment }
        for (email in listOf("", "learner@")) {
            // The toast record is reset so each round's check sees only the toast from that round.
            ShadowToast.reset()
            type(R.id.edtEmail, email)
            tap(R.id.btnSearch)
            settle()
            assertEquals(app.getString(R.string.enter_valid_email), toast())
        }
        assertTrue(screen is DomainSearchFragment)
        // No call at all reached the server, so both emails were refused before any request.
        assertEquals(emptyList<String>(), calls)
    }

    @Test
    fun loginStoresTheUserAndOpensMainActivity() {
        atLogin()
        signIn("learner", "learn123")
        settle(opensMain)

        assertEquals("learner@demo.lms.example", prefs.getUsername)
        assertNotNull(prefs.getAccessToken)
        assertTrue(prefs.getIsLoginSuccess!!)
        // The account has no two-step setting, so no verification code is requested.
        assertTrue("no code for an account without two-step", "SendVerificationCode" !in calls)
    }

    @Test
    fun emptyFieldsAndAWrongPasswordKeepTheLoginForm() {
        atLogin()
        signIn("", "learn123")
        settle()
        assertEquals(app.getString(R.string.enter_valid_username), toast())
        signIn("learner", "")
        settle()
        assertEquals(app.getString(R.string.enter_valid_password), toast())
        // Neither empty field led to a login call; the wrong password below is the first to reach
        // the server.
        assertFalse(calls.contains("login"))

        signIn("learner", "learn124")
        // This message is a literal rather than a string resource, since it is the text the server
        // sends back.
        settle { toast() == "Invalid username or password" }
        assertTrue(screen is LoginFragment)
        assertNull(prefs.getAccessToken)
        assertNull(nextActivity())
    }

    @Test
    fun forgotPasswordOpensTheDomainsPageInTheBrowserAndChangeOrganisationGoesBack() {
        val forgot = Intent(Intent.ACTION_VIEW, Uri.parse("${server.url}demo/account/forgot"))
        // Registering a browser activity for exactly this intent lets the app find a handler for
        // the forgot-password page, which is the base URL followed by account/forgot.
        shadowOf(app.packageManager).addResolveInfoForIntent(forgot,
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
        atLogin()
        tap(R.id.btnFrgtPassword)

        val opened = nextActivity()!!
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(forgot.data, opened.data)

        tap(R.id.btnChngOrg)
        settle { screen is DomainSelectionFragment }
        // Going back to domain selection keeps the domain that was entered.
        assertEquals("demo", view<EditText>(R.id.edtDomain).text.toString())
    }

    @Test
    fun storedTokenLogsInAgainWhileTheServerKnowsIt() {
        atLogin()
        signIn("learner", "learn123")
        settle(opensMain)

        // A new StartActivity with the same preferences checks the stored token instead of showing
        // the login form.
        start() // the app opened again
        settle(opensMain)
        assertEquals("VerifyAccesstoken", calls.last())

        // a token the server no longer knows (invalid_token) leaves the user on the login form
        prefs.saveUser("learner@demo.lms.example", "expired-token", false)
        start()
        // The first wait lets the token check reach the server; the quiet settle lets its refusal
        // be handled before the screen is checked.
        settle { calls.last() == "VerifyAccesstoken" }
        settle()
        assertTrue(screen is LoginFragment)
        assertNull(nextActivity())
    }

    @Test
    fun emailedCodeOpensMainActivityAndStoresItsExpiry() {
        atLogin()
        signIn("secure", "secure123")
        settle { screen is TwoStepVerifyFragment }
        assertEquals(app.getString(R.string.msg_mail), view<TextView>(R.id.sub_title).text.toString())

        type(R.id.edt_code, lastCode())
        tap(R.id.btn_verify)
        settle(opensMain)

        // The expiry is expected 30 days after today, compared by date only: the first 10
        // characters of the stored value against yyyy-MM-dd.
        val expiry = Calendar.getInstance().apply { add(Calendar.DATE, 30) }.time
        settle { twoStepSettings("secure@demo.lms.example") != null }
        val stored = twoStepSettings("secure@demo.lms.example")!!
        assertEquals(1, stored.method)
        assertEquals(SimpleDateFormat("yyyy-MM-dd").format(expiry), stored.frequencyExpireDate!!.substring(0, 10))
    }

    @Test
    fun wrongEmptyAndResentCodes() {
        atLogin()
        signIn("secure", "secure123")
        settle { screen is TwoStepVerifyFragment }
        val first = lastCode()

        // An empty code is refused locally with a validation toast.
        tap(R.id.btn_verify)
        settle()
        assertEquals(app.getString(R.string.enter_valid_code), toast())

        // The wrong code is picked to differ from the real one.
        type(R.id.edt_code, if (first == "000000") "111111" else "000000")
        tap(R.id.btn_verify)
        settle { toast() == "Invalid Code" }

        tap(R.id.resend_code)
        settle { toast() == app.getString(R.string.success_resend) }
        assertEquals(app.getString(R.string.sent), view<TextView>(R.id.resend_code).text.toString())
        // The outbox now holds the first code and the resent one.
        assertEquals(2, backEnd.outbox.size)
        type(R.id.edt_code, first)
        tap(R.id.btn_verify)
        // The toast is not reset, so the earlier "Invalid Code" could already match; counting a
        // second verify call ensures this refusal is for the old code.
        settle { toast() == "Invalid Code" && calls.count { it == "VerifyTwoFactorAuthentication" } == 2 }
        type(R.id.edt_code, lastCode())
        tap(R.id.btn_verify)
        settle(opensMain)
    }

    @Test
    fun unverifiableTextCodeReturnsToLoginLoggedOut() {
        atLogin()
        signIn("texter", "text123")
        settle { screen is TwoStepVerifyFragment }
        assertEquals(app.getString(R.string.msg_steo), view<TextView>(R.id.sub_title).text.toString())
        // A text-message code offers a way back to the login form.
        assertTrue(view<TextView>(R.id.return_login).isShown)

        tap(R.id.return_login)
        settle { screen is LoginFragment }
        assertNull(prefs.getAccessToken)
    }

    @Test
    fun twoStepExpiryInTheFutureSkipsVerification() {
        atLogin()
        // Two rounds share one calls list that is never cleared, so the order matters: a
        // far-future expiry skips the code first, then a past expiry requires one.
        for ((expiry, verifies) in listOf("2999-01-01T00:00:00+0000" to false, "2000-01-01T00:00:00+0000" to true)) {
            inBackground {
                AppDatabase.getInstance(app)!!.daoAccess().insertTwoFactAuthSettings(TwoFactorAuthSettingsFile(1, "demo",
                    "secure@demo.lms.example", null, false, 30, 1, null, expiry))
            }
            prefs.saveIsLoginSuccess(false) // as after logging out
            prefs.onLogout()
            // Each round opens a fresh StartActivity, whose stored domain leads to the login form.
            start()
            signIn("secure", "secure123")
            if (verifies) settle { screen is TwoStepVerifyFragment } else settle(opensMain)
            assertEquals(verifies, "SendVerificationCode" in calls)
        }
    }

    @Test
    fun authenticatorAppIsSetUpFromTheKeyShownAndItsCodeVerifies() {
        atLogin()
        signIn("authapp", "auth123")
        settle { screen is GoogleAuthenticationFragment }
        val key = prefs.getKey!!
        // The key is shown in groups of four separated by spaces, so a 16-character key appears as
        // four groups.
        assertEquals(key.chunked(4).joinToString(" "), view<TextView>(R.id.message).text.toString())
        settle { view<ImageView>(R.id.main_img).drawable != null } // the QR code to scan

        // The code is computed by the back end's helper from the shown key and the current 30 s
        // step, the epoch milliseconds divided by 30 000.
        type(R.id.edt_code, backEnd.totp(key, System.currentTimeMillis() / 30_000))
        tap(R.id.btn_verify)
        settle(opensMain)
        settle { twoStepSettings("authapp@demo.lms.example") != null }
        // The stored settings keep the same authenticator key that was shown on the screen.
        assertEquals(key, twoStepSettings("authapp@demo.lms.example")!!.googleAuthKey)
    }
}
