/*
 * Keeps the app's login, domain, two-factor, branding and display settings in one private
 * SharedPreferences file named by SHARED_PREF_NAME, behind a single shared instance. Callers first
 * obtain the object through getInstance, which stores the Context that every getter and setter
 * later uses. Each read property opens the file and returns the stored value, or a fixed default
 * when the key is absent. Each save or set method opens an editor, writes one or more keys and
 * calls apply(), so the new values are visible to later reads in the same process at once while
 * the disk write finishes in the background.
 */
package com.sap.litmos.utils

import android.content.Context

import com.sap.litmos.data.model.DomainSelectionResponse
import com.sap.litmos.data.model.VerifyAuthenticationResponse

import java.util.Locale

/**
 * The constructor is private, so the only way to get an instance is getInstance, and that call
 * also sets mCtx before any getter can run.
 */
class SharedPrefManager
private constructor(context: Context) {
    // True exactly when any string is stored under KEY_ACCESS_TOKEN. saveUser turns this on, and
    // onLogout turns it off by writing null, which removes the key.
    val hasUserLoggedIn:Boolean
        get() {
            // Every accessor looks the preferences up again by name rather than holding a
            // reference. Android returns the same cached object for the same name inside one
            // process, so a value written with apply() in one method is read back at once by
            // another.
            val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
            return sharedPreferences.getString(KEY_ACCESS_TOKEN, null) != null
        }

    val getDomain: String?
        get() {
            val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
            return sharedPreferences.getString(KEY_DOMAIN, null)
        }

    val getUsername: String?
        get() {
            val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
            return sharedPreferences.getString(KEY_USERNAME, null)
        }

    // The declared type is nullable, but getInt returns a plain Int, so this is never null. A
    // missing key gives 0, which cannot be told apart from a stored 0.
    val getLoginCount: Int?
        get() {
            val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
            return sharedPreferences.getInt(LOGIN_COUNT, 0)
        }

    // Falls back to 28 when nothing is stored under VERSION. No method in this class writes that
    // key, so inside this class only the default is produced.
    val getVersion: Int?
        get() {
            val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
            return sharedPreferences.getInt(VERSION, 28)
        }

    // Reads what saveReviewdVersion stored, or 0 when it has never been called.
    val getReviewedVersion: Int?
        get() {
            val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
            return sharedPreferences.getInt(REVIEWED_VERSION, 0)
        }

    val getAccessToken: String?
        get() {
            val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
            return sharedPreferences.getString(KEY_ACCESS_TOKEN, null)
        }

    val getBaseApi: String?
        get() {
            val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
            return sharedPreferences.getString(KEY_BASE_API, null)
        }

    val getBaseUrl: String?
        get() {
            val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
            return sharedPreferences.getString(KEY_BASE_URL, null)
        }

    // Holds the number passed to saveMethod. As with the other Int readers, an absent key and a
    // stored 0 both return 0.
    val getMethod: Int?
        get() {
            val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
            return sharedPreferences.getInt(METHOD, 0)
        }

    // Written by saveIsTwoFactAuthRequired. It stays false until that call stores true.
    val getIsTwoFactAuthRequired: Boolean?
        get() {
            val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
            return sharedPreferences.getBoolean(ISTWOFACTAUTH_REQUIRED, false)
        }

    val getFrequency: Int?
        get() {
            val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
            return sharedPreferences.getInt(FREQUENCY, 0)
        }

    val getToken: String?
        get() {
            val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
            return sharedPreferences.getString(TOKEN, null)
        }

    val getMobilePhone: String?
        get() {
            val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
            return sharedPreferences.getString(MOBILE_PHONE, null)
        }

    val getMessage: String?
        get() {
            val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
            return sharedPreferences.getString(MESSAGE, null)
        }

    // This flag, along with getBarCodeImageUrl, getKey and getSetUpCode, is filled in together by
    // saveGoogleAuthPreferences from a single response object.
    val getIsGoogleAuthenticated: Boolean?
        get() {
            val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
            return sharedPreferences.getBoolean(ISGOOGLE_AUTH, false)
        }

    val getBarCodeImageUrl: String?
        get() {
            val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
            return sharedPreferences.getString(BARCODE_IMG_URL, null)
        }

    val getKey: String?
        get() {
            val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
            return sharedPreferences.getString(KEY, null)
        }

    val getSetUpCode: String?
        get() {
            val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
            return sharedPreferences.getString(SETUP_CODE, null)
        }

    // The login and SSO login flags are kept under separate keys, so setting one never changes the
    // other.
    val getIsLoginSuccess: Boolean?
        get() {
            val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
            return sharedPreferences.getBoolean(ISLOGINSUCCESS, false)
        }

    val getIsSSOLoginSuccess: Boolean?
        get() {
            val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
            return sharedPreferences.getBoolean(ISSSOLOGINSUCCESS, false)
        }

    // KEY_ORG_ID is written both by saveDomainPreferences and by setDomainName, so this returns
    // whichever of the two ran last.
    val getOrgId: String?
        get() {
            val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
            return sharedPreferences.getString(KEY_ORG_ID, null)
        }
    val getDomainLastUpdated: String?
        get() {
            val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
            return sharedPreferences.getString(KEY_DOMAIN_LAST_UPDATED, null)
        }

    val getLogoUrl: String?
        get() {
            val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
            return sharedPreferences.getString(KEY_LOGO_URL, null)
        }

    val getNavLogoUrl: String?
        get() {
            val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
            return sharedPreferences.getString(KEY_NAV_BAR_URL, null)
        }
    val getLoginBg: String?
        get() {
            val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
            return sharedPreferences.getString(KEY_LOGIN_BG, null)
        }
    val getNavBarColor: String?
        get() {
            val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
            return sharedPreferences.getString(KEY_NAVBAR_COLOR, null)
        }

    // Stored by saveUser together with the username and token. onLogout leaves this value in
    // place.
    val isInstructor: Boolean?
        get() {
            val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
            return sharedPreferences.getBoolean(KEY_ENABLE_INSTRUCTOR, false)
        }

    // A method rather than a property, but it works the same way: it returns false until
    // saveVideoClosedStatus stores a value.
    fun isVideoClosed():Boolean?{
        val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
        return sharedPreferences.getBoolean(KEY_CLOSED,false)
    }

    val getCulture: String?
        get() {
            val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
            // When no culture has been saved, the default is Locale.ENGLISH.toString(), which is
            // "en". After saveCulture("de_DE") it returns "de_DE".
            return sharedPreferences.getString(CULTURE, Locale.ENGLISH.toString())
        }

    // Filled only by saveDomainPreferences from the response's enableOfflineScorm, and false until
    // that call.
    val enableScorm: Boolean?
        get() {
            val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
            return sharedPreferences.getBoolean(KEY_ENABLE_OFFLINE_SCORM, false)
        }
    // Returns false in every case. The preferences object is fetched but no key is read.
    val disableProfile: Boolean?
        get() {
            val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
            return false
        }

    val isSSO: Boolean?
        get() {
            val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
            return sharedPreferences.getBoolean(KEY_IS_SSO, false)
        }

    // Writes the same KEY_DOMAIN that saveDomainPreferences and setDomainName also write. The last
    // of these calls decides what getDomain returns.
    fun saveDomain(domainName: String) {
        val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putString(KEY_DOMAIN, domainName)
        editor.apply()
    }

    // All three keys go through one editor and one apply(), so a reader never sees the new token
    // with the old username or instructor flag.
    fun saveUser(username: String, accesstoken: String, isInstructor: Boolean) {
        val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()

        editor.putString(KEY_USERNAME, username)
        editor.putString(KEY_ACCESS_TOKEN, accesstoken)
        editor.putBoolean(KEY_ENABLE_INSTRUCTOR, isInstructor)
        editor.apply()
    }

    // Putting a null string removes the key, so getUsername then returns null. The access token is
    // not touched, so hasUserLoggedIn does not change.
    fun saveUserasNull() {
        val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()

        editor.putString(KEY_USERNAME, null)
        editor.apply()
    }

    fun saveCulture(culture: String) {
        val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putString(CULTURE, culture)
        editor.apply()
    }

    fun saveVideoClosedStatus(isClosed: Boolean) {
        val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putBoolean(KEY_CLOSED, isClosed)
        editor.apply()
    }

    fun saveMethod(method: Int) {
        val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putInt(METHOD, method)
        editor.apply()
    }

    fun saveIsTwoFactAuthRequired(isRequired: Boolean) {
        val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putBoolean(ISTWOFACTAUTH_REQUIRED, isRequired)
        editor.apply()
    }

    // Stored under FREQUENCY. getFrequency reads it back, with 0 as its default.
    fun saveFrequency(frequency: Int) {
        val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putInt(FREQUENCY, frequency)
        editor.apply()
    }

    fun saveToken(token: String) {
        val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putString(TOKEN, token)
        editor.apply()
    }

    fun saveMobilePhone(mobilePhone: String) {
        val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putString(MOBILE_PHONE, mobilePhone)
        editor.apply()
    }

    fun saveMessage(message: String) {
        val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putString(MESSAGE, message)
        editor.apply()
    }

    // Four keys are written in one batch from the response. For each string field that is null,
    // putString removes its key, so the matching getter returns null.
    fun saveGoogleAuthPreferences(googlePref: VerifyAuthenticationResponse) {
        val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putString(KEY, googlePref.key)
        editor.putString(SETUP_CODE, googlePref.setupCode)
        editor.putBoolean(ISGOOGLE_AUTH, googlePref.isGoogleAuthenticated)
        editor.putString(BARCODE_IMG_URL, googlePref.barcodeImageUrl)
        editor.apply()
    }

    fun saveIsLoginSuccess(isLoginSuccess: Boolean) {
        val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putBoolean(ISLOGINSUCCESS, isLoginSuccess)
        editor.apply()
    }

    fun saveIsSSOLoginSuccess(isLoginSuccess: Boolean) {
        val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putBoolean(ISSSOLOGINSUCCESS, isLoginSuccess)
        editor.apply()
    }

    fun saveReviewdVersion(reviewedVersion: Int) {
        val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putInt(REVIEWED_VERSION, reviewedVersion)
        editor.apply()
    }

    fun saveLoginCount(loginCount: Int) {
        val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putInt(LOGIN_COUNT, loginCount)
        editor.apply()
    }

    // Copies twelve fields of the domain response in one batch. Each earlier value under these
    // keys is replaced, and each null string field removes its key. KEY_REGION can also be
    // overwritten separately through setRegion.
    fun saveDomainPreferences(domainPref: DomainSelectionResponse) {
        val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putString(KEY_BASE_API, domainPref.baseApi)
        editor.putString(KEY_BASE_URL, domainPref.baseUrl)
        editor.putString(KEY_DOMAIN, domainPref.domain)
        editor.putString(KEY_ORG_ID, domainPref.orgId)
        editor.putString(KEY_DOMAIN_LAST_UPDATED, domainPref.lastUpdated)
        editor.putBoolean(KEY_ENABLE_OFFLINE_SCORM, domainPref.enableOfflineScorm)
        editor.putString(KEY_LOGIN_BG, domainPref.loginBackground)
        editor.putString(KEY_NAVBAR_COLOR, domainPref.navbarColor)
        editor.putString(KEY_REGION, domainPref.region)
        editor.putString(KEY_LOGO_URL, domainPref.logoUrl)
        editor.putString(KEY_NAV_BAR_URL, domainPref.navLogoUrl)
        // This is the only write to KEY_DISABLE_USERPROFILE. The disableProfile getter does not
        // read it.
        editor.putBoolean(KEY_DISABLE_USERPROFILE, domainPref.disableUserProfile)
        editor.apply()
    }

    // Updates the domain and org id together in one apply(), leaving the other domain fields from
    // saveDomainPreferences as they were.
    fun setDomainName(domainName: String, orgId: String) {
        val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putString(KEY_DOMAIN, domainName)
        editor.putString(KEY_ORG_ID, orgId)
        editor.apply()
    }

    // Sets the value that isSSO reads. It is separate from the ISSSOLOGINSUCCESS flag that
    // saveIsSSOLoginSuccess writes.
    fun setSSO(isSSO: Boolean) {
        val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putBoolean(KEY_IS_SSO, isSSO)
        editor.apply()
    }

    fun setRegion(region: String) {
        val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putString(KEY_REGION, region)
        editor.apply()
    }


    // Only the access token is removed, which is what makes hasUserLoggedIn false. Username,
    // domain, two-factor and branding values stay stored.
    fun onLogout() {
        val sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putString(KEY_ACCESS_TOKEN, null)
        editor.apply()
    }

    // Stores the constructor's context in the companion field that every accessor uses. Since
    // construction happens only inside getInstance, this runs before any read or write.
    init {
        mCtx = context
    }

    companion object {
        /**
         * These strings are the actual keys in the stored file. Changing one makes values saved
         * under the old name unreachable, and two constants with the same string would share one
         * stored value.
         */
        private const val SHARED_PREF_NAME = "litmospref"
        private const val KEY_DOMAIN = "keydomain"
        private const val KEY_USERNAME = "keyusername"
        private const val KEY_ACCESS_TOKEN = "keyaccesstoken"
        private const val KEY_BASE_URL = "keybaseurl"
        private const val KEY_BASE_API = "keybaseapi"
        private const val METHOD = "method"
        private const val ISTWOFACTAUTH_REQUIRED = "isTwoFactAuthRequired"

        private const val FREQUENCY = "frequency"
        private const val TOKEN = "token"
        private const val MOBILE_PHONE = "mobilePhone"
        private const val MESSAGE = "message"
        private const val BARCODE_IMG_URL = "barCodeImageUrl"
        private const val ISGOOGLE_AUTH = "isGoogleAuthenticated"
        private const val KEY = "key"
        private const val SETUP_CODE = "setUpCode"
        private const val ISLOGINSUCCESS = "isLoginSuccess"
        private const val ISSSOLOGINSUCCESS = "isSSOLoginSuccess"
        private const val REVIEWED_VERSION = "reviewedVersion"
        private const val LOGIN_COUNT = "loginCount"
        private const val VERSION = "version"
        private const val KEY_ORG_ID = "keyorgid"
        private const val KEY_DOMAIN_LAST_UPDATED = "keydomainlastupdated"
        private const val KEY_LOGO_URL = "keylogourl"
        private const val KEY_NAV_BAR_URL = "keynavbarurl"
        private const val KEY_LOGIN_BG = "keyloginBackground"
        private const val KEY_NAVBAR_COLOR = "keynavbarcolor"
        private const val KEY_REGION = "keyregion"
        private const val KEY_IS_SSO = "keyissso"
        private const val KEY_ENABLE_INSTRUCTOR = "keyenableinstructor"
        private const val KEY_ENABLE_OFFLINE_SCORM = "keyenableofflinescorm"
        private const val KEY_DISABLE_USERPROFILE = "keydisableUserProfile"
        private const val CULTURE = "culture"
        private const val KEY_CLOSED = "isVideoClosed"

        /**
         * Holds the single instance created by the first getInstance call.
         */
        private var mInstance: SharedPrefManager? = null
        /**
         * Kept in the companion rather than the instance, so it is shared by all code and lives as
         * long as the class stays loaded.
         */
        private lateinit var mCtx: Context

        @Synchronized
        fun getInstance(context: Context): SharedPrefManager {
            if (mInstance == null) {
                mInstance = SharedPrefManager(context)
            }
            // mInstance cannot be null here, because the branch above assigned it while the same
            // lock was held.
            return mInstance!!
        }
    }
}
