/*
 * Drives the profile settings screen for the signed-in learner. openProfile signs in, builds
 * MainActivity, taps the drawer's profile entry and waits for rows to appear. The helpers find a
 * row by its exact title and type into its EditText, and save taps the save button. serverProfile
 * reads the profile back from the server through a separate DataManager, so each assertion checks
 * what a save actually sent.
 */
package com.sap.litmos.release

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.google.gson.JsonParser
import com.milaro.mvvmtemplate.data.DataManager
import com.sap.litmos.data.remote.NetworkServiceManager
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** The profile screen against the stand-in's profile of the learner. */
class UserProfileTest : SignedInTest() {
    private lateinit var main: MainActivity
    /**
     * This DataManager is separate from the screen's and is used only to read the server's copy of
     * the profile and to log in.
     */
    private val dm = DataManager(NetworkServiceManager())

    private fun row(label: String): View {
        val rows = main.findViewById<LinearLayout>(R.id.mainLay)
        // Matches the title text exactly, so custom-field rows such as Department are found by
        // their server label rather than by a string resource; first throws if no row has the
        // title.
        return (0 until rows.childCount).map { rows.getChildAt(it) }.first { it.findViewById<TextView>(R.id.title).text == label }
    }

    private fun field(label: String) = row(label).findViewById<EditText>(R.id.edit_value)

    /** Types into the field as a user does: it takes the focus first. */
    private fun type(label: String, text: String) = field(label).run { requestFocus(); setText(text) }

    private fun save() = main.findViewById<View>(R.id.btnSave).performClick()

    /**
     * Fetches user 1001 with the stored token and parses the raw body as a JSON object, so fields
     * are read by their server names.
     */
    private fun serverProfile() = JsonParser.parseString(
        dm.getUserProfile("1001", prefs.getAccessToken!!).blockingFirst().body()!!.string()).asJsonObject

    @Before
    fun openProfile() {
        signIn()
        main = main()
        main.tap(R.string.profile_settings)
        // Rows are added only after the profile response arrives, so the test waits for the first
        // child before reading any field.
        waitFor { main.findViewById<LinearLayout>(R.id.mainLay)?.childCount?.let { it > 0 } }
    }

    @Test
    fun showsTheFieldsCustomFieldsAndTimeZones() {
        assertEquals("Lena", field(main.getString(R.string.first_name)).text.toString())
        assertEquals("+15550100", field(main.getString(R.string.mobile_phone)).text.toString())
        assertEquals("Sales", field("Department").text.toString())
        // The time-zone spinner's adapter holds 7 entries.
        assertEquals(7, row(main.getString(R.string.timezone)).findViewById<Spinner>(R.id.spinner1).adapter.count)
    }

    @Test
    fun editsTimeZoneAndPasswordAreSaved() {
        type(main.getString(R.string.first_name), "Leni")
        type(main.getString(R.string.city), "Leeds")
        type("Department", "Marketing")
        val zones = row(main.getString(R.string.timezone)).findViewById<Spinner>(R.id.spinner1)
        // Index 2 is the zone that the save sends as Europe/Berlin, as the TimeZone assertion
        // below checks.
        zones.setSelection(2)
        // Lets the spinner's selection callback run before typing continues.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        type(main.getString(R.string.new_password), "fresh456")
        type(main.getString(R.string.confirm_password), "fresh456")
        type("Employee number", "E-1001")
        save()
        // The save completes asynchronously; the success toast marks its end.
        waitFor { ShadowToast.getTextOfLatestToast() == "Profile updated successfully" }

        val saved = serverProfile()
        // Checks First name, City and the time zone in one list: Leni, Leeds and Europe/Berlin.
        assertEquals(listOf("Leni", "Leeds", "Europe/Berlin"), listOf("FirstName", "City", "TimeZone").map { saved[it].asString })
        // Department and Employee number come back in CustomFields in that order, as Marketing and
        // E-1001.
        assertEquals(listOf("Marketing", "E-1001"), saved["CustomFields"].asJsonArray.map { it.asJsonObject["Value"].asString })
        // A login with the new password shows that the password change reached the server.
        assertNotNull(dm.login("1001", "learner", "fresh456").blockingFirst().accessToken)
    }

    @Test
    fun emptyNamesAndMismatchedPasswordsAreRefused() {
        type(main.getString(R.string.first_name), "")
        type(main.getString(R.string.last_name), "")
        save()
        // Both empty names are reported in one toast, joined by a comma. Once the first name is
        // filled, the toast names only the last name.
        assertEquals("First name, Last name cannot be empty.", ShadowToast.getTextOfLatestToast())
        type(main.getString(R.string.first_name), "Lena")
        save()
        assertEquals("Last name cannot be empty.", ShadowToast.getTextOfLatestToast())

        type(main.getString(R.string.last_name), "Learner")
        type(main.getString(R.string.new_password), "fresh456")
        type(main.getString(R.string.confirm_password), "fresh457")
        save()
        // Matching names but different passwords (fresh456 and fresh457) are refused with
        // password_mismatched.
        assertEquals(main.getString(R.string.password_mismatched), ShadowToast.getTextOfLatestToast())
        // None of the refused saves changed the server's first name, which is still Lena.
        assertEquals("Lena", serverProfile()["FirstName"].asString)
    }

    @Test
    fun pickedPictureIsUploaded() {
        // Tapping the picture starts an activity for a result, which the test answers with a file
        // URI.
        main.findViewById<View>(R.id.edit_pic).performClick()
        val picker = shadowOf(main).nextStartedActivityForResult
        val picture = File(app.filesDir, "me.png")
        // An 8 by 8 bitmap compressed to PNG gives real image bytes to compare after the upload.
        picture.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        save()
        // showedToast matches any toast shown so far, not only the latest.
        waitFor { ShadowToast.showedToast("Profile picture updated successfully") }

        // Reads the avatar back with the same Authorization and organisationId headers the app
        // sends.
        val avatar = OkHttpClient().newCall(Request.Builder().url(server.url + "v2/mobile/GetAvatar")
            .header("Authorization", prefs.getAccessToken!!).header("organisationId", "1001").build()).execute()
        assertArrayEquals(picture.readBytes(), avatar.body()!!.bytes())
    }
}
