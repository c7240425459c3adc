/*
 * Checks that StartActivity, created from a VIEW intent carrying an sso deep link, writes the
 * link's token, user, domain and orgId into SharedPrefManager and sets the SSO flag.
 */
package com.sap.litmos.release

import android.content.Intent
import android.net.Uri
import com.sap.litmos.freshInstall
import com.sap.litmos.utils.SharedPrefManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartActivityTest {

    /**
     * Clears what the link stored so that later tests start without this session.
     */
    @After
    fun leaveNoSession() = freshInstall()

    /** The SSO deep link's query is stored as the session, with the SSO flag, as the app starts. */
    @Test
    fun ssoDeepLinkStoresTheSession() {
        val link = Uri.parse("litmos://sso?token=tok-1&user=ann%40demo.example&domain=demo&orgId=org-7")
        // Only create() runs, so the session must already be stored during onCreate.
        val activity = Robolectric.buildActivity(StartActivity::class.java, Intent(Intent.ACTION_VIEW, link)).create().get()

        val prefs = SharedPrefManager.getInstance(activity)
        assertEquals("tok-1", prefs.getAccessToken)
        assertEquals("ann@demo.example", prefs.getUsername)
        assertEquals("demo", prefs.getDomain)
        assertEquals("org-7", prefs.getOrgId)
        // isSSO is nullable, and !! fails the test if the flag was never written.
        assertTrue(prefs.isSSO!!)
    }
}
