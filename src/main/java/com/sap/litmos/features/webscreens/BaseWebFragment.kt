/*
 * Hosts a WebView for the platform's web pages and turns special links in them into native
 * actions: calendar events, offline video, asset and zip package downloads, a video assessment
 * screen and logout. Navigation passes through HelloWebViewClient, which hides or shows the
 * activity's app bar, hands app links to the fragment, and reloads pages of the platform's own
 * host with auth headers. Each native action first goes through a runtime permission check, and
 * the pending link or download request is kept in a field so onRequestPermissionsResult can resume
 * it once the permission is granted. Results come back from BaseWebViewModel through LiveData
 * observers set up in onViewCreated, which build local file paths or write calendar events. The
 * nested WebView clients reach the fragment through the companion's instance, which is set at
 * construction, so they act on the most recently created fragment.
 */
package com.sap.litmos.features.webscreens

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.CalendarContract
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebBackForwardList
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.android.material.appbar.AppBarLayout
import com.sap.litmos.data.local.AppDatabase
import com.sap.litmos.data.local.AssetFile
import com.sap.litmos.data.local.DownloadFile
import com.sap.litmos.data.local.DownloadScormFile
import com.sap.litmos.data.model.CalendarResponse
import com.sap.litmos.features.BaseFragment
import com.sap.litmos.release.MainActivity
import com.sap.litmos.release.R
import com.sap.litmos.release.StartActivity
import com.sap.litmos.release.SyrovikActivity
import com.sap.litmos.utils.LTConstants
import com.sap.litmos.utils.SharedPrefManager

import kotlinx.android.synthetic.main.base_web_fragment.*

import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

open class BaseWebFragment : BaseFragment(), DownloadListener {

    /**
     * Each code is distinct so that onRequestPermissionsResult can tell which pending action a
     * permission answer belongs to: calendar, module download, WebView file download or asset
     * download.
     */
    private val MY_PERMISSIONS_WRITE_CALENDAR = 2
    private val MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE = 4
    private val MY_PERMISSIONS_DOWNLOAD_WRITE_EXTERNAL_STORAGE = 6
    private val MY_PERMISSIONS_ASSET_WRITE_EXTERNAL_STORAGE = 8

    /**
     * Token and organisation id, read from shared preferences in onActivityCreated. overrideUrl
     * sends them as headers to the platform's host, and because retainInstance is set they survive
     * a configuration change.
     */
    var authorization: String? = null
    var orgId: String? = null
    /**
     * The last calendar, module-download and asset-download links seen by overrideUrl, kept so the
     * action can resume after the permission dialog is answered.
     */
    var calendarLink: String? = null
    var downloadLink: String? = null
    var assetdownloadLink: String? = null
    /**
     * Built in onActivityCreated with the app key, token and organisation id, and left empty when
     * either credential is missing.
     */
    lateinit var headers: HashMap<String, String>


    private lateinit var viewModel: BaseWebViewModel
    /**
     * Inflated once and returned again on later onCreateView calls, so a retained fragment keeps
     * the same WebView and its loaded page.
     */
    var myView: View? = null
    /**
     * Pending file-chooser callback, set by MyWebChromeClient and answered in onActivityResult.
     */
    var mUploadMessageArr: ValueCallback<Array<Uri>>? = null
    var uploadMessage: ValueCallback<Uri>? = null

    /**
     * Download built in onDownloadStart, kept here so it can be enqueued once storage permission
     * is granted.
     */
    var request: DownloadManager.Request? = null

    companion object {
        /**
         * When true, pages that match the hide-headers links keep the app bar visible. It is reset
         * to false in each onCreateView.
         */
        var isLiveSession: Boolean = false
        /**
         * Set from init, so it refers to the last constructed fragment. The nested client classes
         * are not inner classes and reach the fragment only through this reference.
         */
        lateinit var instance: BaseWebFragment

        /** Whether the url is on the platform's own host, that of the stored base URL: the only one given the user's token. */
        fun isPlatformUrl(context: Context, url: String?): Boolean {
            // Returns false when no base URL is stored or when the parsed base has no host. The
            // comparison uses the host only, so scheme, port and path are ignored and any page on
            // that host matches.
            val host = Uri.parse(SharedPrefManager.getInstance(context).getBaseUrl ?: return false).host
            // A null url, or one whose parsed host is null, gives false, because equals with a
            // null argument returns false.
            return host != null && host.equals(Uri.parse(url ?: return false).host, ignoreCase = true)
        }
    }

    init {
        instance = this
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the fragment object, with its cached view and credential fields, across activity
        // recreation.
        retainInstance = true
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        iswebfragment = true
        isLiveSession = false
        super.onCreateView(inflater, container, savedInstanceState)
        // Lets the screen rotate freely while the web page is shown.
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED

        if (myView == null) {
            myView = inflater.inflate(R.layout.base_web_fragment, container, false)
        }
        return myView
    }

    /**
     * Returns true when the WebView had history and went back, so the caller should not handle the
     * key itself. False means there was nothing to go back to.
     */
    fun onBackPressed(): Boolean {
        return if (webview.canGoBack()) {
            // The history copy is taken before goBack, so its currentIndex still points at the
            // page being left and the entry one below it is the page now shown. For example, at
            // index 3 the app bar is decided from the URL of entry 2.
            val history: WebBackForwardList = webview.copyBackForwardList()
            webview.goBack()
            if (history.currentIndex > 0 && instance.mActivity != null) {
                val url = history.getItemAtIndex(history.currentIndex - 1).url
                // findAnyOf is non-null if any of the hide-headers strings occurs in the URL. Such
                // pages hide the app bar unless a live session is on.
                if (url.findAnyOf(LTConstants.HIDE_HEADERS_LINK) != null && !isLiveSession) {
                    if ((instance.mActivity as MainActivity).findViewById<AppBarLayout>(R.id.appbar) != null)
                        (instance.mActivity as MainActivity).findViewById<AppBarLayout>(R.id.appbar).visibility = View.GONE
                } else {
                    if ((instance.mActivity as MainActivity).findViewById<AppBarLayout>(R.id.appbar) != null)
                        (instance.mActivity as MainActivity).findViewById<AppBarLayout>(R.id.appbar).visibility = View.VISIBLE
                }
            }
            true
        } else {
            false
        }
    }

    /**
     * A fresh start configures the WebView and reads the credentials from shared preferences.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (savedInstanceState == null) {
            webview.settings.javaScriptEnabled = true
            webview.settings.loadWithOverviewMode = true
            webview.settings.useWideViewPort = true
            webview.settings.domStorageEnabled = true
            webview.webViewClient = HelloWebViewClient()
            webview.webChromeClient = MyWebChromeClient()
            webview.setDownloadListener(this)
            val userAgent = webview.settings.userAgentString
            // Appends a fixed suffix to the default user agent so the server can recognise the
            // app's requests.
            webview.settings.userAgentString = userAgent + "/" + "LitmosMobileApp"
            authorization = SharedPrefManager.getInstance(mActivity!!).getAccessToken
            orgId = SharedPrefManager.getInstance(mActivity!!).getOrgId
            headers = HashMap()
            // The headers are filled only when both the token and the organisation id exist;
            // otherwise the map stays empty.
            if (authorization != null && orgId != null) {
                headers["AppKey"] = "YOUR_APP_KEY"
                headers["Authorization"] = authorization!!
                headers["organisationId"] = orgId!!
            }
        } else {
            // On a restored state, the credential fields are the ones kept by the retained
            // instance, and the WebView state is restored only when both are present.
            headers = HashMap()
            if (authorization != null && orgId != null) {
                headers["AppKey"] = "YOUR_APP_KEY"
                headers["Authorization"] = authorization!!
                headers["organisationId"] = orgId!!
                webview.restoreState(savedInstanceState)
            }

        }
        // Matches the app bar to the current page: hidden for hide-headers pages outside a live
        // session, and visible for other pages or before any page has loaded.
        if (instance.mActivity != null) {
            if (webview.url != null && webview.url.findAnyOf(LTConstants.HIDE_HEADERS_LINK) != null && !isLiveSession) {
                if ((instance.mActivity as MainActivity).findViewById<AppBarLayout>(R.id.appbar) != null)
                    (instance.mActivity as MainActivity).findViewById<AppBarLayout>(R.id.appbar).visibility = View.GONE
            } else {
                if ((instance.mActivity as MainActivity).findViewById<AppBarLayout>(R.id.appbar) != null)
                    (instance.mActivity as MainActivity).findViewById<AppBarLayout>(R.id.appbar).visibility = View.VISIBLE
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Keeps the host activity for the permission checks, preference reads and app-bar lookups
        // done elsewhere in this class.
        if (context is Activity) mActivity = context
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view model is scoped to this fragment, so a retained fragment keeps the same one
        // across recreation.
        viewModel = ViewModelProviders.of(this).get(BaseWebViewModel::class.java)

        viewModel.setDefaultValues()
        // A received list of calendar entries is written straight to the device calendar.
        val calendarEventsObserver = Observer<List<CalendarResponse>> { calendarResponse ->
            if (calendarResponse != null) {
                AddCalendarEvents(calendarResponse)
            }
        }

        val downloadStartedObserver = Observer<Boolean> { fileDownloadStarted ->
            if (fileDownloadStarted) Toast.makeText(mActivity, R.string.download_started, Toast.LENGTH_LONG).show()
        }

        val downloadExistObserver = Observer<Boolean> { fileExists ->
            if (fileExists) Toast.makeText(mActivity, R.string.file_exists, Toast.LENGTH_LONG).show()
        }

        val downloadObserver = Observer<DownloadFile> {
            if (it != null) {
                // Each video goes in a folder per course and per file name under a fixed videos
                // folder. For example, course Intro and file clip give …/Intro/clip/clip.mp4.
                val path = Environment.getExternalStorageDirectory().path + "/Litmos//LitmosVideos/" + it.courseName + "/" + it.fileName
                val dir = File(path)
                // mkdirs creates every missing parent and does nothing when the folders already
                // exist. The target path is stored on the object before the view model receives
                // it.
                dir.mkdirs()
                val fileName = dir.path + "/" + it.fileName + ".mp4"
                val file = File(fileName)
                it.localFilePath = file.path
                val orgId = SharedPrefManager.getInstance(mActivity!!).getOrgId!!
                val authorization = SharedPrefManager.getInstance(mActivity!!).getAccessToken!!
                val appDatabase = AppDatabase.getInstance(mActivity!!)
                // The credentials and the database are required here: a missing token,
                // organisation id or database throws.
                viewModel.getLiveDownloadFile(orgId, authorization, appDatabase!!, it)
                viewModel.checkIfDownloaded(orgId, authorization, it, appDatabase)
            }
        }
        val assetdownloadObserver = Observer<AssetFile> {
            if (it != null) {
                // Assets go directly in the course folder under their own file name, with no extra
                // extension.
                val path = Environment.getExternalStorageDirectory().path + "/Litmos//Assets/" + it.courseName + "/"
                val dir = File(path)
                dir.mkdirs()
                val fileName = dir.path + "/" + it.fileName
                val file = File(fileName)
                it.localFilePath = file.path
                val orgId = SharedPrefManager.getInstance(mActivity!!).getOrgId!!
                val authorization = SharedPrefManager.getInstance(mActivity!!).getAccessToken!!
                val appDatabase = AppDatabase.getInstance(mActivity!!)
                viewModel.getLiveAssetFile(orgId, authorization, appDatabase!!, it)
                viewModel.checkIfAssetDownloaded(orgId, authorization, it, appDatabase)
            }
        }
        val downloadScormObserver = Observer<DownloadScormFile> {
            if (it != null) {
                val path = Environment.getExternalStorageDirectory().path + "/Litmos//LitmosScorm/" + it.courseName
                val dir = File(path)
                dir.mkdirs()
                val fileName = dir.path + "/" + it.fileName
                val file = File(fileName)
                // A name that already has the zip extension is kept, and any other name gets .zip
                // appended. For example, pack becomes pack.zip, pack.tar becomes pack.tar.zip, and
                // pack.zip stays as it is.
                if (file.extension == "zip")
                    it.localFilePath = file.path
                else
                    it.localFilePath = file.path + ".zip"
                val orgId = SharedPrefManager.getInstance(mActivity!!).getOrgId!!
                val authorization = SharedPrefManager.getInstance(mActivity!!).getAccessToken!!
                val appDatabase = AppDatabase.getInstance(mActivity!!)
                // moduleId, courseName and fileName must be non-null; a null one throws before any
                // request is made.
                viewModel.getLiveScormFile(appDatabase!!, orgId, authorization, it.moduleId!!, it.courseName!!, it.fileName!!)
                viewModel.checkIfScormDownloaded(orgId, authorization, it, appDatabase, SharedPrefManager.getInstance(mActivity!!))
            }
        }


        // Every observer is tied to the view lifecycle, so callbacks stop once the view is
        // destroyed and are registered again on the next onViewCreated.
        viewModel.run {
            isLoading.observe(viewLifecycleOwner, loadingObserver)
            isNavigateToLogin.observe(viewLifecycleOwner, navigateToLoginObserver)
            errorMessage.observe(viewLifecycleOwner, errorMessageObserver)
            errorCode.observe(viewLifecycleOwner, errorCodeObserver)
            fileDownloaded.observe(viewLifecycleOwner, downloadCompleteObserver)
            calendarEvents.observe(viewLifecycleOwner, calendarEventsObserver)
            downloadObj.observe(viewLifecycleOwner, downloadObserver)
            assetdownloadObj.observe(viewLifecycleOwner, assetdownloadObserver)
            downloadScormObj.observe(viewLifecycleOwner, downloadScormObserver)
            fileAlreadyDownloaded.observe(viewLifecycleOwner, downloadExistObserver)
            fileDownloadStarted.observe(viewLifecycleOwner, downloadStartedObserver)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        viewModel.run {
            isLoading.removeObservers(this@BaseWebFragment)
            isNavigateToLogin.removeObservers(this@BaseWebFragment)
            errorMessage.removeObservers(this@BaseWebFragment)
            errorCode.removeObservers(this@BaseWebFragment)
            calendarEvents.removeObservers(this@BaseWebFragment)
            downloadObj.removeObservers(this@BaseWebFragment)
            assetdownloadObj.removeObservers(this@BaseWebFragment)
            downloadScormObj.removeObservers(this@BaseWebFragment)
            fileDownloaded.removeObservers(this@BaseWebFragment)
            fileAlreadyDownloaded.removeObservers(this@BaseWebFragment)
            fileDownloadStarted.removeObservers(this@BaseWebFragment)
        }
    }

    override fun onDetach() {
        val webViewBundle = Bundle()
        if (webview != null) webview.saveState(webViewBundle)
        super.onDetach()
    }

    /**
     * Only request code 100, the code MyWebChromeClient uses, is handled. parseResult turns the
     * chooser's result into the selected Uris, or null when the user cancels, and the callback is
     * then cleared so a later chooser starts fresh.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 100) {
            if (null == mUploadMessageArr) return
            mUploadMessageArr!!.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
            mUploadMessageArr = null
        }
    }

    /**
     * Lets a page's file input open the system chooser, with the WebView waiting until the stored
     * callback is answered.
     */
    class MyWebChromeClient : WebChromeClient() {
        override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: WebChromeClient.FileChooserParams?): Boolean {
            // An earlier callback that was never answered is completed with null first, because
            // the WebView expects each callback to be answered once before another chooser can
            // open.
            if (instance.mUploadMessageArr != null) {
                instance.mUploadMessageArr!!.onReceiveValue(null)
                instance.mUploadMessageArr = null
            }

            instance.mUploadMessageArr = filePathCallback!!

            val intent = fileChooserParams!!.createIntent()

            // Replaces the page's accepted types so that any file can be picked.
            intent.type = "*/*"
            try {
                instance.startActivityForResult(intent, 100)
            } catch (e: ActivityNotFoundException) {
                // Clearing the callback and returning false tells the WebView that no chooser was
                // shown.
                instance.mUploadMessageArr = null
                return false
            }

            // Returning true means the answer will come later through onActivityResult.
            return true
        }

    }

    /**
     * Navigation hooks for the WebView. errorCode holds the last HTTP error status, which is
     * checked when a page finishes loading.
     */
    class HelloWebViewClient : WebViewClient() {

        var errorCode: Int? = 0

        /**
         * The older string form and the request form both end in overrideUrl, so every API level
         * takes the same path.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            return overrideUrl(view, url.toString())
        }

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            return overrideUrl(view, request?.url.toString())
        }

        // App links (calendar, offline downloads, video assessment) are handled natively;
        // every other URL of the platform's own host is loaded with the app's user agent and auth
        // headers, and a page of any other host is left to the WebView, without them.
        private fun overrideUrl(view: WebView?, url: String): Boolean {

            // A blank URL is left to the WebView.
            if (url.isBlank()) return false
            // The first matching branch wins. The app-bar and logout branches fall through to the
            // loading below, while calendar, download and video-assessment links return true so
            // the WebView never loads them.
            if ((url.findAnyOf(LTConstants.HIDE_HEADERS_LINK) != null) && !isLiveSession && instance.mActivity != null) {
                if ((instance.mActivity as MainActivity).findViewById<AppBarLayout>(R.id.appbar) != null)
                    (instance.mActivity as MainActivity).findViewById<AppBarLayout>(R.id.appbar).visibility = View.GONE
            } else if (url.contains("login/")) {
                // Any URL containing login/ clears the stored session, opens StartActivity and
                // finishes the current activity.
                instance.activity?.let {
                    SharedPrefManager.getInstance(it).onLogout()
                    val intent = Intent(it, StartActivity::class.java)
                    it.startActivity(intent)
                    it.finish()
                }
            } else if (url.contains("ios-calendar")) {
                // The link is kept for checkCalendarPermissions, which fetches the events now or
                // after the permission is granted.
                instance.calendarLink = url
                instance.checkCalendarPermissions()
                return true
            } else if (url.contains("mobileapp://offline_")) {
                instance.downloadLink = url
                instance.checkStoragePermissions()
                return true
            } else if (url.contains("mobileapp://offlineasset_")) {
                instance.assetdownloadLink = url
                instance.checkAssetStoragePermissions()
                return true
            } else if (url.contains("mobileapp://videoassessment_")) {
                handleSyrovik(view, url)
                return true
            } else {
                if (instance.mActivity != null) {
                    if ((instance.mActivity as MainActivity).findViewById<AppBarLayout>(R.id.appbar) != null)
                        (instance.mActivity as MainActivity).findViewById<AppBarLayout>(R.id.appbar).visibility = View.VISIBLE
                }
            }

            var userAgent: String? = null
            if (view != null) {
                userAgent = view.settings?.userAgentString
            }

            if (view != null) {
                view.settings?.userAgentString = userAgent + "/" + "LitmosMobileApp"
            }
            // Links to other hosts return false, so the WebView loads them itself without the app
            // key or credentials.
            if (view == null || !isPlatformUrl(view.context, url)) return false
            val headers = HashMap<String, String>()
            // The app key is always sent to the platform host; the token and organisation id are
            // sent only when both are known.
            headers["AppKey"] = "YOUR_APP_KEY"
            if (instance.authorization != null && instance.orgId != null) {
                headers["Authorization"] = instance.authorization!!
                headers["organisationId"] = instance.orgId!!
            }

            if (view != null) {
                view.loadUrl(url, headers)
            }
            return true
        }

        /**
         * Each page start shows the fragment's progress dialog, and onPageFinished hides it.
         */
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            instance.displayProgressDialog()
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            instance.dismissProgressDialog()

            // Only a status of 500 is acted on: it shows a toast, resets errorCode to 0 so the
            // next page is unaffected, and presses back on the activity. Other statuses stay
            // stored until they are overwritten.
            if (errorCode!! == 500) {
                Toast.makeText(instance.mActivity, R.string.server_error, Toast.LENGTH_SHORT).show()
                errorCode = 0
                instance.mActivity!!.onBackPressed()
            }
        }

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            error!!.errorCode
            super.onReceivedError(view, request, error)
        }

        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            super.onReceivedError(view, errorCode, description, failingUrl)
        }

        override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
            // Records the status of any failing resource the page requests, not only the main
            // document, for onPageFinished to check.
            errorCode = errorResponse!!.statusCode
            val statusCode = errorResponse.statusCode
            super.onReceivedHttpError(view, request, errorResponse)
        }

        /**
         * Builds the launch of the video assessment screen from the link's query. Every underscore
         * becomes ?moduleID=, so a link ending in videoassessment_42&token=t yields moduleID 42
         * and token t.
         */
        private fun handleSyrovik(view: WebView?, url: String) {
            val uri = (Uri.parse(url.replace("_", "?moduleID=")))
            val auth = uri.getQueryParameter("auth")
            val token = uri.getQueryParameter("token")
            val timeLimit = uri.getQueryParameter("time-limit")
            val CourseId = uri.getQueryParameter("CourseId")
            val moduleId = uri.getQueryParameter("moduleID")
            val intent = Intent(view?.context, SyrovikActivity::class.java)
            val extras = Bundle()
            if (timeLimit != null) {
                // time-limit must be a whole number, and any other text throws
                // NumberFormatException. When the parameter is absent, no timeLimit extra is set.
                extras.putLong("timeLimit", timeLimit.toLong())
            }
            extras.putString("appToken", token)
            extras.putString("serverToken", auth)
            extras.putString("CourseId", CourseId)
            extras.putString("moduleID", moduleId)
            intent.putExtras(extras)
            // A null view gives a null context, which throws here.
            ContextCompat.startActivity(view?.context!!, intent, extras)
        }
    }

    /**
     * Called by the WebView for a link it cannot display. The request is built here and handed to
     * checkDownloadStoragePermissions, which enqueues it at once or waits for the permission
     * answer.
     */
    override fun onDownloadStart(url: String?, userAgent: String?, contentDisposition: String?, mimetype: String?, contentLength: Long) {

        // Without a Content-Disposition header the name is fixed to test. With one, URLUtil
        // guesses the name from the header, the URL and the MIME type.
        val fileName = if (contentDisposition != null) {
            URLUtil.guessFileName(url, contentDisposition, mimetype)
        } else {
            "test"
        }
        // Passing either check is enough; a link that fails both only shows a toast.
        if (URLUtil.isValidUrl(url) || Patterns.WEB_URL.matcher(url).matches()) {
            request = DownloadManager.Request(Uri.parse(url))
            val orgId = SharedPrefManager.getInstance(mActivity!!).getOrgId
            val authorization = SharedPrefManager.getInstance(mActivity!!).getAccessToken
            // The app key, the user's token and the cookies go to the platform's own host only
            val platform = isPlatformUrl(mActivity!!, url)
            request?.let {
                if (platform) it.addRequestHeader("AppKey", "YOUR_APP_KEY")
                if (platform) it.addRequestHeader("Authorization", authorization)
                // organisationId is left out when it is empty or null, and all credential headers
                // are left out for a foreign host.
                if (platform && !TextUtils.isEmpty(orgId))
                    it.addRequestHeader("organisationId", orgId)
                it.setMimeType(mimetype)
                val cookie = CookieManager.getInstance().getCookie(url)
                if (platform) it.addRequestHeader("cookie", cookie)
                // The User-Agent carries the same suffix as the WebView's and is sent to any host.
                it.addRequestHeader("User-Agent", userAgent + "/" + "LitmosMobileApp")
                it.setDescription("Downloading file...")
                it.setTitle(fileName)

                it.allowScanningByMediaScanner()
                // The system notification stays visible while the download runs and after it
                // completes.
                it.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                it.setDestinationInExternalFilesDir(mActivity, Environment.getExternalStorageDirectory().absolutePath, fileName)
                instance.checkDownloadStoragePermissions(it)
            }

        } else {
            Toast.makeText(context, R.string.unsupport_file, Toast.LENGTH_SHORT).show()
        }
    }

    /***
     *
     *
     * Calendar Permissions and logic
     */

    private fun fetchCalendarDetails(calendarLink: String) {
        // Reads the module id from the calendar link's module parameter. With no module, or no
        // activity, nothing is requested, and the token and organisation id must be stored or this
        // throws.
        val uri = Uri.parse(calendarLink)
        val moduleId = uri.getQueryParameter("module")
        if (mActivity != null) {
            val orgId = SharedPrefManager.getInstance(mActivity!!).getOrgId!!
            val authorization = SharedPrefManager.getInstance(mActivity!!).getAccessToken!!
            if (moduleId != null) viewModel.getCalendar(orgId, authorization, moduleId)
        }
    }


    /**
     * Chooses the calendar for new events: the lowest-id visible primary calendar, otherwise the
     * lowest-id visible calendar. Returns 1 when the query gives no cursor or no rows.
     */
    private fun getDefaultCalendarId(): Int {

        val projection = arrayOf(CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME)
        Uri.parse("content://com.android.calendar/calendars")
        var calCursor = mActivity?.contentResolver?.query(CalendarContract.Calendars.CONTENT_URI, projection, "visible = 1 AND isPrimary=1", null, CalendarContract.Calendars._ID + " ASC")

        if (calCursor == null) {
            return 1
        } else {
            // When there is no primary calendar, any visible calendar is accepted.
            if (calCursor.count <= 0) {
                calCursor = mActivity?.contentResolver?.query(CalendarContract.Calendars.CONTENT_URI, projection, "visible = 1", null, CalendarContract.Calendars._ID + " ASC")
            }

            if (calCursor!!.moveToFirst()) {
                var calName: String
                var calID: String
                val nameCol = calCursor!!.getColumnIndex(projection[1])
                val idCol = calCursor.getColumnIndex(projection[0])
                calName = calCursor.getString(nameCol)
                calID = calCursor.getInt(idCol).toString()
                calCursor.close()
                return Integer.parseInt(calID)
            }
            return 1
        }

    }

    /**
     * Parses a server time string as UTC into epoch milliseconds; for example, a string one minute
     * past the epoch gives 60000. A string that does not match the pattern throws ParseException.
     */
    private fun String.toDate(dateFormat: String = "yyyy-MM-dd'T'HH:mm:ss'Z'", timeZone: TimeZone = TimeZone.getTimeZone("UTC")): Long {
        val parser = SimpleDateFormat(dateFormat, Locale.getDefault())
        parser.timeZone = timeZone
        return parser.parse(this).time
    }

    /**
     * Inserts one device calendar event for each day of each entry, all in the calendar chosen by
     * getDefaultCalendarId, and shows a toast for each event stored.
     */
    private fun AddCalendarEvents(calendarEventsList: List<CalendarResponse>) {

        for (item in calendarEventsList) {
            for (element in item.days) {
                val values = ContentValues().apply {
                    put(CalendarContract.Events.TITLE, item.name)
                    put(CalendarContract.Events.DESCRIPTION, "${element.details} ${element.meetingURL}")
                    put(CalendarContract.Events.EVENT_LOCATION, element.location)
                    put(CalendarContract.Events.ORGANIZER, element.instructorName)
                    put(CalendarContract.Events.CALENDAR_ID, getDefaultCalendarId())
                    // Start and end are parsed as UTC instants, while the entry's own time zone is
                    // stored with the event.
                    put(CalendarContract.Events.EVENT_TIMEZONE, item.timeZone)
                    put(CalendarContract.Events.DTSTART, element.startDate.toDate())
                    put(CalendarContract.Events.DTEND, element.endDate.toDate())
                }

                val uri = mActivity?.contentResolver?.insert(CalendarContract.Events.CONTENT_URI, values)
                if (uri != null) {
                    Toast.makeText(mActivity, R.string.calendar_saved, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Returns early while a dialog is already showing, so repeated denials do not stack dialogs.
     * Both buttons dismiss the dialog and clear alert so the next call can show it again.
     */
    fun displayCalendarPermissionAlert() {
        if (alert != null && alert!!.isShowing) return
        alert = AlertDialog.Builder(context)
                .setTitle(R.string.permission_denied)
                .setMessage("${getString(R.string.permission_denied)} ${getString(R.string.download_calendar_message)}")
                .setPositiveButton(R.string.goto_settings, DialogInterface.OnClickListener { dialogInterface, _ ->
                    startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:com.sap.litmos.release")))
                    dialogInterface.dismiss()
                    alert = null
                })
                .setNegativeButton(R.string.cancel, DialogInterface.OnClickListener { dialogInterface, _ ->
                    Toast.makeText(context, R.string.calendar_permission_required, Toast.LENGTH_SHORT).show()
                    dialogInterface.dismiss()
                    alert = null
                })
                .show()
    }

    private fun checkCalendarPermissions() {
        // The permission calls below need the fragment to be attached, so a detached fragment does
        // nothing.
        if (isAdded) {
            Log.v("BaseWebfragment", "I am added")
            // Both calendar permissions must be granted before the event data is fetched.
            if (ContextCompat.checkSelfPermission(mActivity!!,
                            Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(mActivity!!,
                            Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                fetchCalendarDetails(calendarLink!!)
            } else {
                // When the system says a rationale is due, the settings dialog is shown instead of
                // a request.
                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_CALENDAR)
                        || shouldShowRequestPermissionRationale(Manifest.permission.READ_CALENDAR)) {
                    displayCalendarPermissionAlert()
                } else {
                    // The answer arrives in onRequestPermissionsResult under
                    // MY_PERMISSIONS_WRITE_CALENDAR, which looks only at the first result, the one
                    // for WRITE_CALENDAR.
                    requestPermissions(arrayOf(Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR),
                            MY_PERMISSIONS_WRITE_CALENDAR)
                }
            }
        }
    }

    /**
     * Storage permissions and download
     */

    private fun checkStoragePermissions() {
        // Without storage permission the request goes to the system. If a rationale is due, only a
        // toast is shown and the link waits for the next tap.
        if (ContextCompat.checkSelfPermission(mActivity!!,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Toast.makeText(context, R.string.storage_permission_required, Toast.LENGTH_SHORT).show()
            } else {
                requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE)
            }
        } else {
            // When permission is already granted, the stored link is fetched at once.
            downloadLink?.let { fetchDownloadLink(it) }
        }
    }

    /**
     * Storage permissions and asset download
     */

    private fun checkAssetStoragePermissions() {
        // Same flow as checkStoragePermissions, but for asset links and their own request code.
        if (ContextCompat.checkSelfPermission(mActivity!!,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Toast.makeText(context, "Write external storage permission required", Toast.LENGTH_SHORT).show()
            } else {
                requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        MY_PERMISSIONS_ASSET_WRITE_EXTERNAL_STORAGE)
            }
        } else {
            assetdownloadLink?.let { fetchAssetDownloadLink(it) }
        }
    }

    /**
     * Enqueues the prepared request straight away when storage can be written; otherwise the
     * request stays in the request field for onRequestPermissionsResult.
     */
    private fun checkDownloadStoragePermissions(downloadRequest: DownloadManager.Request) {
        if (ContextCompat.checkSelfPermission(mActivity!!,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Toast.makeText(context, R.string.storage_permission_required, Toast.LENGTH_SHORT).show()
            } else {
                requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        MY_PERMISSIONS_DOWNLOAD_WRITE_EXTERNAL_STORAGE)
            }
        } else {
            val downloadmanager = mActivity!!.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            downloadmanager.enqueue(downloadRequest)
        }
    }

    /**
     * Turns the offline link into a URI whose query can be read, with every underscore becoming
     * ?moduleID=. For example, offline_12&course=Intro&courseId=9 gives moduleID 12, course Intro
     * and courseId 9. All three values are required, or a toast is shown.
     */
    private fun fetchDownloadLink(downloadLink: String) {
        val modifiedDownloadLink = downloadLink.replace("_", "?moduleID=")
        val uri = (Uri.parse(modifiedDownloadLink))
        val courseName = uri.getQueryParameter("course")
        val moduleId = uri.getQueryParameter("moduleID")
        val courseId = uri.getQueryParameter("courseId")
        val orgId = SharedPrefManager.getInstance(mActivity!!).getOrgId!!
        val authorization = SharedPrefManager.getInstance(mActivity!!).getAccessToken!!
        if (moduleId != null && courseName != null && courseId != null) {
            viewModel.getDownloadUrl(orgId, authorization, moduleId, courseName, courseId)
        } else {
            Toast.makeText(context, "Internal server error, please try again", Toast.LENGTH_SHORT).show()
        }
    }


    /**
     * Applies the same rewrite with ?assetId=, so offlineasset_7&asset=Guide gives assetId 7 and
     * name Guide. An empty or missing assetId shows a toast, and a missing asset name does
     * nothing.
     */
    private fun fetchAssetDownloadLink(assetdownload: String) {
        val modifiedDownloadLink = assetdownload.replace("_", "?assetId=")
        val uri = (Uri.parse(modifiedDownloadLink))
        val courseName = uri.getQueryParameter("asset")
        val assetId = uri.getQueryParameter("assetId")
        val orgId = SharedPrefManager.getInstance(mActivity!!).getOrgId!!
        val authorization = SharedPrefManager.getInstance(mActivity!!).getAccessToken!!
        if (assetId.isNullOrEmpty()) {
            Toast.makeText(context, "Internal server error, please try again", Toast.LENGTH_SHORT).show()

        } else if (courseName != null) {
            viewModel.getAssetDownloadUrl(orgId, authorization, assetId, courseName)
        }
    }

    /**
     * Routes each answer by request code to the action waiting on it. Only the first grant result
     * is checked, and an empty result, as after a cancelled dialog, counts as denied.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            MY_PERMISSIONS_WRITE_CALENDAR -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // calendarLink is set before any calendar request is made, so it is non-null
                    // here.
                    fetchCalendarDetails(calendarLink!!)
                } else {
                    displayCalendarPermissionAlert()
                }
                return
            }

            MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // downloadLink is stored by overrideUrl before the storage request is made, so
                    // it is non-null here.
                    fetchDownloadLink(downloadLink!!)
                } else {
                    Toast.makeText(context, R.string.storage_permission_required, Toast.LENGTH_SHORT).show()
                }
                return
            }

            MY_PERMISSIONS_ASSET_WRITE_EXTERNAL_STORAGE -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    fetchAssetDownloadLink(assetdownloadLink!!)
                } else {
                    Toast.makeText(context, R.string.storage_permission_required, Toast.LENGTH_SHORT).show()
                }
                return
            }

            MY_PERMISSIONS_DOWNLOAD_WRITE_EXTERNAL_STORAGE -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    val downloadmanager = mActivity!!.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                    // Enqueues the request saved by onDownloadStart; nothing happens if none was
                    // stored.
                    request?.let { downloadmanager.enqueue(it) }
                } else {
                    Toast.makeText(context, R.string.storage_permission_required, Toast.LENGTH_SHORT).show()
                }
                return
            }
        }
    }
}
