/*
 * Hosts the start-up navigation graph, forces English resources and saves any single-sign-on
 * session delivered by a deep link. A link's user, token, domain and org id are read from the
 * intent extras when there are any, or else from the URI query, and written to SharedPrefManager.
 * onCreate processes the launch intent and then looks up the NavHostFragment. onNewIntent
 * processes a later intent and then jumps to domain selection. Back presses go first to
 * LoginFragment when it is the fragment on screen.
 */
package com.sap.litmos.release

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.NavigationUI
import com.sap.litmos.features.login.LoginFragment
import com.sap.litmos.utils.SharedPrefManager
import java.util.Locale

class StartActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate after setContentView; onSupportNavigateUp and onNewIntent read it, so
     * they rely on onCreate having run.
     */
    lateinit var navHost: NavHostFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(this, R.color.black)
        // Runs before setContentView so the inflated layout resolves English strings.
        setLocale(this)
        setContentView(R.layout.activity_start)
        // handle deep links
        continueToHome(intent)
        // The cast throws if the layout has no R.id.navHost or it is not a NavHostFragment.
        navHost = supportFragmentManager.findFragmentById(R.id.navHost) as NavHostFragment
        NavigationUI.setupActionBarWithNavController(this, navHost.navController)
        // The action bar is wired for up navigation but kept hidden; the !! requires the theme to
        // supply an action bar.
        supportActionBar!!.hide()
    }

    /**
     * Copies the current configuration with the "en" locale and pushes it into the base context's
     * resources; Locale.setDefault also changes the JVM-wide default used for formatting.
     */
    fun setLocale(context: Activity) {
        val locale = Locale(Locale.ENGLISH.toString())
        Locale.setDefault(locale)
        val resources = context.resources
        val configurationEn = Configuration(resources.configuration)
        configurationEn.setLocale(locale)
        context.baseContext.resources.updateConfiguration(
            configurationEn,
            context.baseContext.resources.displayMetrics
        )
    }

    /**
     * navigateUp returns false at the graph's start destination, and the call then falls back to
     * the default behaviour.
     */
    override fun onSupportNavigateUp(): Boolean {
        return navHost.navController.navigateUp() || super.onSupportNavigateUp()
    }

    /**
     * Stores any session the new intent carries, then always navigates to domainSelectionfrag,
     * even when the intent has no data.
     */
    public override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        supportActionBar!!.hide()
        continueToHome(intent)
        navHost.navController.navigate(R.id.domainSelectionfrag)
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(newBase)
        // Passes an empty Configuration so that applyOverrideConfiguration below fills in the
        // locale; this must happen before resources are first read.
        applyOverrideConfiguration(Configuration())
    }

    override fun applyOverrideConfiguration(overrideConfiguration: Configuration) {
        val locale = Locale("en")
        overrideConfiguration.setLocale(locale)
        super.applyOverrideConfiguration(overrideConfiguration)
    }

    /**
     * Returns early without data. When extras exist, all fields come from them and the query is
     * ignored, even for keys the extras lack. For example, ?token=a&user=b with no extras gives
     * saveUser("b", "a", false). The user is saved only when user and token are both present, and
     * the domain only when domainName and orgId are both present. Any exception ends processing
     * silently, and values saved before it remain.
     */
    private fun continueToHome(intent: Intent) {
        try {
            if (intent.data == null) {
                return
            }

            val uri = intent.data
            val keys = uri!!.queryParameterNames
            val localToken: String? = SharedPrefManager.getInstance(this).getAccessToken
            val bundle=intent.extras
            val token: String?
            val user: String?
            val datacenter: String?
            val domainName: String?
            val orgId: String?
            if (bundle!= null) {
                token = bundle.getString("token")
                user = bundle.getString("user")
                datacenter = bundle.getString("datacenter")
                domainName = bundle.getString("domain")
                orgId = bundle.getString("orgId")
            } else {
                token = uri.getQueryParameter("token")
                user = uri.getQueryParameter("user")
                datacenter = uri.getQueryParameter("datacenter")
                domainName = uri.getQueryParameter("domain")
                orgId = uri.getQueryParameter("orgId")
            }

            if (localToken != null && user != SharedPrefManager.getInstance(this).getUsername) {
                if (user != null && token != null) {
                    SharedPrefManager.getInstance(this).saveUser(user, token, false)
                }
                if (domainName != null && orgId != null) {
                    SharedPrefManager.getInstance(this).setDomainName(domainName, orgId)
                }
                SharedPrefManager.getInstance(this).setSSO(true)
            } else {
                if (user != null && token != null) {
                    SharedPrefManager.getInstance(this).saveUser(user, token, false)
                }
                if (domainName != null && orgId != null) {
                    SharedPrefManager.getInstance(this).setDomainName(domainName, orgId)
                }
                SharedPrefManager.getInstance(this).setSSO(true)

            }
        } catch (e: Exception) {

        }
    }

    /**
     * NavHostFragment shows its destination as the primary navigation fragment of its child
     * manager; null when either is missing.
     */
    private val currentFragment: Fragment?
        get() {
            val frag = supportFragmentManager.findFragmentById(R.id.navHost)
            if (frag != null) {
                val fragManager = frag.childFragmentManager
                val primaryNavFrag = fragManager.primaryNavigationFragment
                if (primaryNavFrag != null) {
                    return primaryNavFrag
                }
            }
            return null
        }

    override fun onBackPressed() {
        val currentFragment = currentFragment
        // A true result from LoginFragment.onBackPressed consumes the press; otherwise default
        // back handling runs.
        if (currentFragment is LoginFragment) {
            if (currentFragment.onBackPressed()) {
                return
            }
        }
        super.onBackPressed()
    }


}
