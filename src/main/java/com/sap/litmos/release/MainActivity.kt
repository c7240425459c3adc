/*
 * Hosts the app's navigation graph inside an end-side drawer and sends taps on the drawer menu to
 * graph destinations through onClick. The menu string array, locale, app bar colour, login count
 * and access token all come from SharedPrefManager. MainViewModel exposes loading, logout and
 * error LiveData, which observers turn into a progress dialog, a switch to StartActivity, or a
 * toast. On each resume the activity logs out when online without a token, or moves to the offline
 * folder when offline away from the offline screens. lockNavigationDrawer and
 * unLockNavigationDrawer switch the toolbar between a titled mode with an up arrow and a logo mode
 * with the drawer button.
 */
package com.sap.litmos.release

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.Navigation
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.NavigationUI
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.navigation.NavigationView
import com.google.firebase.analytics.FirebaseAnalytics
import com.sap.litmos.data.model.CommonResponse
import com.sap.litmos.features.ConnectivityHelper
import com.sap.litmos.features.MenuAdapter
import com.sap.litmos.features.webscreens.BaseWebFragment
import com.sap.litmos.features.webscreens.MainViewModel
import com.sap.litmos.utils.SharedPrefManager

import kotlinx.android.synthetic.main.activity_main.*

import java.io.File
import java.util.HashMap
import java.util.Locale

class MainActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * The progress dialog. It is set to null only in dismissProgressDialog. Because it is
     * cancelable, a dialog the user cancels stays referenced but not showing, so the next
     * displayProgressDialog builds a new one.
     */
    var dialog: Dialog? = null
    /**
     * Set to this in onCreate. Many methods use context!!, so they can only run after onCreate.
     */
    var context: MainActivity? = null
    /**
     * Assigned in onCreate from the R.id.navHost fragment. The home logo listener, onResume and
     * onClick read it, so none of them may run before that assignment.
     */
    lateinit var navHost: NavHostFragment
    /**
     * The rate-app dialog. Both buttons set it back to null so a later call can build a fresh one.
     */
    var alert: AlertDialog? = null
    // The screens that work offline; a resume while offline leaves the user on them
    private val offlineScreens = listOf(R.id.offlinefolderfrag, R.id.offlinevideosfrag, R.id.offlinescormfolderfrag,
        R.id.offlinescormfrag, R.id.offlineassetfolderfrag, R.id.offlineassetsfrag)
    lateinit var menuList: Array<String>
    private lateinit var viewModel: MainViewModel

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        // clear FLAG_TRANSLUCENT_STATUS flag:
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // finally change the color
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.black));
        // Runs before setContentView so that strings inflated from the layout and read below use
        // the stored culture.
        setLocale(this)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById(R.id.toolbar))
        menuList = resources.getStringArray(R.array.navigation)
        context = this
        viewModel = ViewModelProviders.of(this).get(MainViewModel::class.java)
        val firebaseAnalytics = FirebaseAnalytics.getInstance(this@MainActivity)
        // The !! means both flags must already be stored before this activity starts. A missing
        // value throws here.
        val isInstructor = SharedPrefManager.getInstance(this@MainActivity).isInstructor!!
        val isEnableScorm = SharedPrefManager.getInstance(this@MainActivity).enableScorm!!

        // The two flags pick one of four menus: both set gives navigation, instructor only gives
        // navigation1, SCORM only gives navigation2, and neither gives navigation3.
        if (isInstructor && isEnableScorm) {
            this.menuList = this.resources.getStringArray(R.array.navigation)
        } else if (isInstructor) {
            this.menuList = this.resources.getStringArray(R.array.navigation1)
        } else if (isEnableScorm) {
            this.menuList = this.resources.getStringArray(R.array.navigation2)
        } else {
            this.menuList = this.resources.getStringArray(R.array.navigation3)
        }
        setSupportActionBar(findViewById(R.id.toolbar))
        var actionBar = supportActionBar
        actionBar!!.setDisplayHomeAsUpEnabled(false)
        actionBar = supportActionBar
        actionBar!!.setDisplayShowHomeEnabled(true)
        actionBar = supportActionBar
        actionBar!!.setDisplayUseLogoEnabled(true)
        actionBar = supportActionBar
        actionBar!!.setDisplayShowTitleEnabled(false)
        val actionBarDrawerToggle =
            ActionBarDrawerToggle(
                this, drawerLayout,
                toolbar, R.string.open_drawer, R.string.close_drawer
            )
        // With the indicator off, the toggle only listens for drawer events. The drawer is opened
        // from the END side by drawer_button instead.
        actionBarDrawerToggle.isDrawerIndicatorEnabled = false
        drawerLayout.addDrawerListener(actionBarDrawerToggle)
        actionBarDrawerToggle.syncState()
        drawer_button.setOnClickListener {
            drawerLayout.openDrawer(GravityCompat.END)
        }

        displayNavLogo()
        // navHost is assigned later in onCreate, but this lambda only runs on a tap, after that
        // assignment.
        home_logo.setOnClickListener {
            navHost.navController.navigate(R.id.homefrag)
        }


        // An exact "#ffffff" gets the black hamburger icon so it stays visible on a white bar. Any
        // other value gets the default icon. If Color.parseColor throws on a malformed value, the
        // catch leaves the layout's own app bar colour.
        val navColor = SharedPrefManager.getInstance(this).getNavBarColor
        if (navColor != null) {
            try {
                if (navColor == "#ffffff") {
                    ham_menu.setImageResource(R.mipmap.hamburger_icon_black)
                } else {
                    ham_menu.setImageResource(R.mipmap.hamburger_icon)
                }
                appbar.setBackgroundColor(Color.parseColor(navColor))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Ask for a rating once the login count reaches 5
        val loginCount = SharedPrefManager.getInstance(context!!).getLoginCount
        // Only a count of exactly 5 triggers this. The count goes back to 0 and the current
        // version is saved as reviewed before the dialog shows, so the prompt does not repeat on
        // the next start. getVersion must be non-null here.
        if (loginCount != null) if (loginCount == 5) {
            val version = SharedPrefManager.getInstance(context!!).getVersion
            SharedPrefManager.getInstance(this@MainActivity).saveLoginCount(0)
            SharedPrefManager.getInstance(context!!).saveReviewdVersion(version!!)
            displayRateAppDialog()
        }
        navHost =
            supportFragmentManager.findFragmentById(R.id.navHost) as NavHostFragment
        val navigationView =
            findViewById<NavigationView>(R.id.navigationView)
        // This binds the NavigationView to the graph. The visible menu entries come from the
        // RecyclerView below, built from the chosen menuList.
        NavigationUI.setupWithNavController(navigationView, navHost.navController)
        val menuAdapter = MenuAdapter(menuList, this)
        navigationListView.setHasFixedSize(true)
        navigationListView.layoutManager = LinearLayoutManager(this@MainActivity)
        navigationListView.adapter = menuAdapter

        // Any non-null response ends the local session, whatever its content.
        val logoutObserver = Observer<CommonResponse> { logoutResponse ->
            if (logoutResponse != null) {
                logout()
            }
        }

        val progressDialogObserver = Observer<Boolean> { state ->
            if (state) {
                displayProgressDialog()
            } else dismissProgressDialog()
        }

        // The literal string "null" is swapped for the generic server error text. Any other
        // non-null message is shown as it is.
        val errorMessageObserver = Observer<String> { error ->
            if (error != null) {
                if (error.equals("null")) {
                    Toast.makeText(context!!, R.string.server_error, Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(context!!, error, Toast.LENGTH_LONG).show()
                }
            }

        }


        // The observers are tied to this activity's lifecycle, so they stop delivering once it is
        // destroyed.
        viewModel.isLoading.observe(this, progressDialogObserver)
        viewModel.logout.observe(this, logoutObserver)
        viewModel.errorMessage.observe(this, errorMessageObserver)

    }


    /**
     * Builds a Locale from the stored culture, makes it the JVM default, and writes it into the
     * base context's resources using the current display metrics.
     */
    fun setLocale(context: Activity) {
        val culture = SharedPrefManager.getInstance(context).getCulture
        val locale = Locale(culture)
        val res: Resources = context.getResources()
        // Change locale settings in the app.
        val dm: DisplayMetrics = context.baseContext.resources.getDisplayMetrics()
        val conf: Configuration = res.getConfiguration()
        val newConf = Configuration(conf)
        Locale.setDefault(locale)
        newConf.setLocale(locale)
        context.baseContext.resources.updateConfiguration(newConf, dm)
    }

    /**
     * Passes an empty Configuration into the applyOverrideConfiguration override below, which puts
     * the stored locale into it before it is applied.
     */
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(newBase)
        val res = newBase?.resources
        val config = res?.configuration
        val conf = Configuration(config!!)
        applyOverrideConfiguration(Configuration())
    }

    /**
     * Every override configuration gets the stored culture's locale. A null argument throws at the
     * !!.
     */
    override fun applyOverrideConfiguration(overrideConfiguration: Configuration?) {
        val culture = SharedPrefManager.getInstance(this).getCulture
        val locale = Locale(culture)
        overrideConfiguration!!.setLocale(locale)
        super.applyOverrideConfiguration(overrideConfiguration)
    }

    fun displayRateAppDialog() {
        // Stops a second rate dialog from stacking on one that is already visible.
        if (alert != null && alert!!.isShowing) return
        alert = android.app.AlertDialog.Builder(this)
            .setTitle(R.string.rate_app_title)
            .setMessage(R.string.rate_app_message)
            .setPositiveButton(R.string.yes) { dialog, which ->
                try {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=$packageName")
                        )
                    )
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(
                        this@MainActivity,
                        R.string.app_not_found,
                        Toast.LENGTH_SHORT
                    ).show()
                }
                alert = null
            }.setNegativeButton(R.string.no) { dialog, _ ->
                dialog.dismiss()
                alert = null
            }.show()
    }


    /**
     * Does nothing while a dialog is showing or the activity is finishing. Otherwise it shows a
     * new dialog with a transparent background and the progress_layout content.
     */
    fun displayProgressDialog() {
        if (dialog != null && dialog!!.isShowing) {
            return
        }
        if (!context!!.isFinishing) {
            dialog = Dialog(this)
            dialog!!.show()
            dialog!!.setCancelable(true)
            if (dialog!!.window != null) {
                dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
            dialog!!.setContentView(R.layout.progress_layout)
        }
    }

    /**
     * Dismisses only a showing dialog on a live activity. The finally block clears the reference
     * even if dismiss throws, so the next show starts fresh.
     */
    fun dismissProgressDialog() {
        if (dialog != null && dialog!!.isShowing() && !isDestroyed) {
            try {
                dialog!!.dismiss()
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                dialog = null


            }
        }

    }

    /**
     * Two cases. Online with no stored token leads to logout. Offline on a screen outside
     * offlineScreens moves to offlinefolderfrag. For example, offline on homefrag goes to the
     * offline folder, while offline on offlinevideosfrag stays put.
     */
    override fun onResume() {
        super.onResume()
        if (SharedPrefManager.getInstance(context!!).getAccessToken == null && ConnectivityHelper.isConnectedToNetwork(
                this
            )
        ) {
            logout()
        } else if (!ConnectivityHelper.isConnectedToNetwork(this) && navHost.navController.currentDestination?.id !in offlineScreens) {
            navHost.navController.navigate(R.id.offlinefolderfrag)
        }
    }

    /**
     * Back goes in this order: close the open drawer first, then let a BaseWebFragment consume it
     * when its onBackPressed returns true, and only then use the default behaviour.
     */
    override fun onBackPressed() {

        if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
            drawerLayout.closeDrawer(GravityCompat.END)
        } else {
            val fragment = getCurrentFragment()
            if (fragment is BaseWebFragment

            ) {
                if (fragment.onBackPressed()) {
                    return
                }
            }
            super.onBackPressed()
        }
    }

    // Load the stored logo image into the nav logo
    fun displayNavLogo() {
        // Reads a fixed PNG under the external storage root. A missing or unreadable file, or any
        // exception, falls back to the launcher icon.
        val directory = Environment.getExternalStorageDirectory()
        val url = directory.path + "/Litmos/Images/NavLogoUrl.png"
        try {
            var bitmap: Bitmap? = null
            bitmap = MediaStore.Images.Media.getBitmap(
                contentResolver,
                Uri.fromFile(File(url))
            )
            if (bitmap != null) {
                // Scales to an 80dp square both ways with filtering off, so a non-square image is
                // stretched.
                val d: Drawable = BitmapDrawable(
                    resources, Bitmap.createScaledBitmap(
                        bitmap, resources.getDimension(R.dimen._80dp).toInt(),
                        resources.getDimension(R.dimen._80dp).toInt(), false
                    )
                )
                home_logo.setImageDrawable(d)
            } else {
                home_logo.setImageResource(R.mipmap.ic_launcher_round)
            }
        } catch (e: Exception) {
            home_logo.setImageResource(R.mipmap.ic_launcher_round)
        }
    }

    /**
     * Hides the drawer button and logo, locks the drawer closed, and turns on the up arrow and
     * title. The title is set on the action bar fetched after the toolbar is set again.
     */
    fun lockNavigationDrawer(title: String) {
        val drawerLayout = findViewById<DrawerLayout>(R.id.drawerLayout)
        //lock drawer
        drawer_button.visibility = View.GONE
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        //navLogo

        var actionBar = supportActionBar
        actionBar!!.setDisplayHomeAsUpEnabled(true)
        home_logo.visibility = View.GONE
        actionBar = supportActionBar
        actionBar!!.setDisplayShowHomeEnabled(false)
        actionBar = supportActionBar
        actionBar!!.setDisplayUseLogoEnabled(false)
        actionBar = supportActionBar
        actionBar!!.setDisplayShowTitleEnabled(true)
        actionBar = supportActionBar
        actionBar!!.setHomeButtonEnabled(true)
        setSupportActionBar(findViewById(R.id.toolbar))
        actionBar = supportActionBar
        actionBar!!.title = title
    }

    /**
     * Reverses lockNavigationDrawer: it unlocks the drawer, brings back the drawer button and
     * logo, clears the title and reloads the stored logo.
     */
    fun unLockNavigationDrawer() {
        val drawerLayout = findViewById<DrawerLayout>(R.id.drawerLayout)
        //unlock drawer
        drawer_button.visibility = View.VISIBLE
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        //navLogo
        var actionBar = supportActionBar
        actionBar!!.setDisplayHomeAsUpEnabled(false)
        home_logo.visibility = View.VISIBLE
        actionBar = supportActionBar
        actionBar!!.setDisplayShowHomeEnabled(true)
        actionBar = supportActionBar
        actionBar!!.setDisplayUseLogoEnabled(true)
        actionBar = supportActionBar
        actionBar!!.setDisplayShowTitleEnabled(false)
        actionBar = supportActionBar
        actionBar!!.title = ""
        displayNavLogo()
    }

    fun navigateToOffineMode() {
        navHost.navController.navigate(R.id.offlinefolderfrag)
    }


    /**
     * Compares the tapped view's tag with localized resource strings, so a tag only matches when
     * it holds the same text in the current locale. An unmatched tag just closes the drawer, as
     * every tap does at the end.
     */
    override fun onClick(v: View?) {
        // The view must be non-null and carry a String tag under R.id.options, or this line
        // throws.
        var menuItem = v!!.getTag(R.id.options) as String

        if (menuItem == resources.getString(R.string.home)) {
            navHost.navController.navigate(R.id.homefrag)
        } else if (menuItem == resources.getString(R.string.course_library)) {
            navHost.navController.navigate(R.id.courselibfrag)
        } else if (menuItem == resources.getString(R.string.live_sessions)) {
            navHost.navController.navigate(R.id.livesessionfrag)
        } else if (menuItem == resources.getString(R.string.achievements)) {
            navHost.navController.navigate(R.id.achievementfrag)
        } else if (menuItem == resources.getString(R.string.instructor)) {
            navHost.navController.navigate(R.id.instructorfrag)
        } else if (menuItem == resources.getString(R.string.messages)) {
            navHost.navController.navigate(R.id.messagefrag)
        } else if (menuItem == resources.getString(R.string.profile_settings)) {
            navHost.navController.navigate(R.id.userprofilefrag)
        } else if (menuItem == resources.getString(R.string.offline_content)) {
            navHost.navController.navigate(R.id.offlinefolderfrag)
        } else if (menuItem == resources.getString(R.string.offline_scorm)) {
            navHost.navController.navigate(R.id.offlinescormfolderfrag)
        } else if (menuItem == resources.getString(R.string.assets)) {
            navHost.navController.navigate(R.id.offlineassetfolderfrag)
        } else if (menuItem == resources.getString(R.string.logout)) {
            // There are four logout cases. Online with a token calls the server, and
            // logoutObserver finishes the job. Online without a token logs out locally. Offline
            // with a token shows a toast and keeps the session. Offline without a token logs out
            // locally.
            if (ConnectivityHelper.isConnectedToNetwork(this)) {

                if (SharedPrefManager.getInstance(context!!).getAccessToken == null) {
                    logout()
                } else {
                    val org_id = SharedPrefManager.getInstance(context!!).getOrgId
                    val authorization = SharedPrefManager.getInstance(context!!).getAccessToken
                    val params = HashMap<String, String>()
                    val accessToken = SharedPrefManager.getInstance(context!!).getAccessToken
                    params["access_token"] = accessToken!!

                    // The stored token is used both as the authorization argument and as the
                    // access_token parameter. The org id must be non-null.
                    viewModel.logout(org_id!!, authorization!!, params)
                }

            } else {
                if (SharedPrefManager.getInstance(context!!).getAccessToken != null) {
                    Toast.makeText(context!!, R.string.connect_internet, Toast.LENGTH_SHORT)
                        .show()
                } else logout()
            }
        }
        drawerLayout.closeDrawer(GravityCompat.END)
    }

    /**
     * Clears stored session data, opens StartActivity, marks login as unsuccessful and finishes,
     * so Back cannot return to this screen.
     */
    private fun logout() {
        SharedPrefManager.getInstance(context!!).onLogout()
        val intent = Intent(this@MainActivity, StartActivity::class.java)

        startActivity(intent)
        SharedPrefManager.getInstance(context!!).saveIsLoginSuccess(false)

        finish()
    }

    /**
     * Returns the primary navigation fragment of the nav host's child manager, which is the
     * fragment for the current destination. It returns null when there is no host or no primary
     * fragment.
     */
    private fun getCurrentFragment(): Fragment? {


        val navHostFragment: Fragment? =
            supportFragmentManager.findFragmentById(R.id.navHost)
        navHostFragment?.let { navHost ->
            val fm = navHost.childFragmentManager
            fm.primaryNavigationFragment?.let {
                return it
            }
        }

        return null
    }

    /**
     * Handles the toolbar up arrow shown in locked mode by navigating up in the R.id.navHost
     * controller. The drawer layout is passed as NavigationUI's openable layout.
     */
    override fun onSupportNavigateUp(): Boolean {
        return NavigationUI.navigateUp(
            Navigation.findNavController(
                this@MainActivity,
                R.id.navHost
            ),
            findViewById<DrawerLayout>(R.id.drawerLayout)
        )
    }
}
