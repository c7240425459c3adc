/*
 * Plays a downloaded SCORM package from local storage inside a WebView. On create it sets up the
 * WebView, reads the "url" and "scormId" extras, and looks up the stored package record off the
 * main thread. It then has the view model sync runtime data and fetch script files when online, or
 * swaps in configuration.js and loads index.html directly when offline. Each emission of the view
 * model's scormfile LiveData repeats that swap and load. The nested WebViewClient reaches the
 * activity through the static instance: on navigation to offline-results.html it reads runtimeXml
 * and configurationJs from localStorage, hands them to the view model and finishes the activity.
 */
package com.sap.litmos.release

import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.sap.litmos.data.local.AppDatabase
import com.sap.litmos.data.local.DownloadScormFile
import com.sap.litmos.features.ConnectivityHelper
import com.sap.litmos.features.offlinevideos.OfflineScormViewModel
import com.sap.litmos.utils.SharedPrefManager

import kotlinx.android.synthetic.main.scorm_player.*

import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException

class ScormPlayerActivity : AppCompatActivity() {
    /**
     * Starts as the package directory from the "url" extra; once loadwebView runs it holds the
     * full index.html path, and later readers such as replaceConfigFile and
     * shouldOverrideUrlMethods see that value.
     */
    var path: String? = null
    var scormId: String? = null
    var db: AppDatabase? = null
    /**
     * Stays null until the background lookup finds a record; the sync and download calls are
     * skipped while it is null.
     */
    var downloadScormFile: DownloadScormFile? = null
    private lateinit var viewModel: OfflineScormViewModel
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(this, R.color.black)

        setContentView(R.layout.scorm_player)
        viewModel =
            ViewModelProviders.of(this).get(OfflineScormViewModel::class.java)
        db = AppDatabase.getInstance(this)
        webview.clearCache(true)

        webview.settings.setSupportZoom(true)
        webview.settings.loadWithOverviewMode = true
        webview.clearHistory()
        webview.setInitialScale(1)
        webview.settings.builtInZoomControls = true
        webview.settings.allowFileAccess = true
        webview.settings.domStorageEnabled = true
        webview.settings.javaScriptEnabled = true
        webview.settings.useWideViewPort = true
        // The package's pages load their scripts by tag, which file access allows; their scripts read no other file
        webview.settings.allowFileAccessFromFileURLs = false
        webview.settings.allowUniversalAccessFromFileURLs = false
        webview.settings.javaScriptCanOpenWindowsAutomatically = true

        webview.settings.allowContentAccess = true
        webview.settings.loadsImagesAutomatically = true
        webview.settings.databaseEnabled = true
        webview.settings.pluginState = WebSettings.PluginState.ON
        webview.webViewClient = HelloWebViewClient()
        webview.webChromeClient = WebChromeClient()

        val databasePath: File = this.applicationContext.getDir("database", Context.MODE_PRIVATE)
        databasePath.path
        webview.settings.databaseEnabled = true
        val userAgent = webview.settings.userAgentString
        // Keeps the default agent string and adds a suffix that page scripts can read.
        webview.settings.userAgentString = "$userAgent/LitmosMobileApp"
        path = intent.extras?.getString("url")
        scormId = intent.extras?.getString("scormId")
        // The DAO query runs in doInBackground; onPostExecute runs on the main thread, so
        // downloadScormScriptFile starts only after the lookup ends. If scormId is null, the
        // lookup is skipped and the field stays null.
        object : AsyncTask<Void?, Int?, DownloadScormFile?>() {
            override fun doInBackground(vararg voids: Void?): DownloadScormFile? {
                if (scormId != null) {
                    downloadScormFile = db!!.daoAccess().getScormFileByScormId(scormId!!)
                }
                return downloadScormFile
            }

            override fun onPostExecute(result: DownloadScormFile?) {
                super.onPostExecute(result)
                downloadScormScriptFile()
            }
        }.execute()

        viewModel.isLoading.observe(this, Observer { isLoading ->
            when {
                isLoading -> {
                    displayProgressDialog()
                }
                else -> {
                    dismissProgressDialog()
                }
            }
        }
        )
        viewModel.errorMessage.observe(this, Observer {
            if (it != null) {
                // A message that is the literal text "null" is shown as the generic server error
                // string instead.
                if (it == "null") {
                    Toast.makeText(this@ScormPlayerActivity, R.string.server_error, Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(this@ScormPlayerActivity, it, Toast.LENGTH_LONG).show()
                }
            }
        })
        viewModel.scormfile.observe(this, Observer {
            replaceConfigFile()

            path?.let { loadwebView(it) }
        }
        )

    }

    /**
     * Moves a root configuration.js over ui/configuration.js, and only when both files exist. The
     * root copy is deleted after copying, so a repeat call does nothing. On IOException the error
     * is printed and the root file is kept.
     */
    fun replaceConfigFile() {
        val configFile = File(path + "/configuration.js")
        if (configFile.exists()) {

            val targetOldFile = File(path + "/ui/configuration.js")
            if (targetOldFile.exists()) {
                targetOldFile.delete()
                try {
                    targetOldFile.createNewFile()
                    configFile.copyTo(targetOldFile, true)
                    configFile.delete()

                } catch (e: IOException) {
                    println(e.toString())
                }
            }
        }
    }

    companion object {
        /**
         * Holds the most recently constructed activity, so the nested client, which has no outer
         * reference, can reach its view model, fields and finish().
         */
        lateinit var instance:ScormPlayerActivity
    }

    init {
        instance=this
    }

    /**
     * Runtime sync is requested first, with false as its flag. When online, the page is not loaded
     * here; loading waits for the scormfile emission. When offline, it loads at once.
     */
    fun downloadScormScriptFile() {
        if (::viewModel.isInitialized && downloadScormFile!=null) {
            viewModel.updateRunTimeXmlSync(downloadScormFile!!, db!!, false)
        }
        if (ConnectivityHelper.isConnectedToNetwork(this)) {
            // These values are unwrapped with !! below, so a missing preference throws when a
            // record exists.
            val orgId = SharedPrefManager.getInstance(this).getOrgId
            val accessToken = SharedPrefManager.getInstance(this).getAccessToken
            val baseUrl = SharedPrefManager.getInstance(this).getBaseUrl
            if (::viewModel.isInitialized) {
                if (downloadScormFile != null) {
                    viewModel.downloadScormScriptFile(
                        orgId!!,
                        accessToken!!,
                        downloadScormFile!!,
                        db!!,
                        baseUrl!!
                    )
                }
            }
        } else {
            replaceConfigFile()
            path?.let { loadwebView(it) }
        }
    }

    fun loadwebView(localPath: String) {
        path = "$localPath/index.html"
        try {
            val reader = BufferedReader(FileReader(path))
            var line = reader.readText()
            val indexParamUrl = "playerConfUrl="
            val lastParamUrl = indexParamUrl.length
            // Example: if index.html holds "?playerConfUrl=configuration.js&x=1", the text after
            // the key is "configuration.js&x=1", cutting at "&" leaves "configuration.js", and
            // every occurrence of that text becomes "configuration.js?ts=" plus the current
            // millis. The timestamp gives each load a distinct query string, so a cached copy is
            // not matched.
            var playerConfUrl = line.substring(line.indexOf(indexParamUrl) + lastParamUrl)
            val location = playerConfUrl.indexOf("&")
            val mTimestamp = System.currentTimeMillis()

            val name = "configuration.js?ts="
            // If no "&" follows, location is -1, substring throws StringIndexOutOfBoundsException,
            // and the catch leaves the file unchanged; the page still loads below.
            playerConfUrl = playerConfUrl.substring(0, location)
            line = line.replace(playerConfUrl, "$name$mTimestamp")
            reader.close()
            val writer = path?.let { FileWriter(File(it)) }
            writer!!.write(line)
            writer.close()
        } catch (ignored: IOException) {
        } catch (ignored: StringIndexOutOfBoundsException) {

        }
        if (path!!.startsWith("/", ignoreCase = true)) {
            webview.loadUrl("file://$path")
        } else {
            webview.loadUrl("file:///$path")
        }

    }

    class HelloWebViewClient : WebViewClient() {

        /**
         * This overload matches any URL ending with the page name, query-free. The request
         * overload matches only an exact last path segment. Both return false, so the WebView
         * still loads the page itself.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            if (url!!.endsWith("offline-results.html")) {
                shouldOverrideUrlMethods(view)
            }
            return false
        }

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            val pageName = request?.url?.lastPathSegment
            if (pageName == "offline-results.html") {
                shouldOverrideUrlMethods(view)
            }
            return false
        }

        /**
         * Wraps the expression in an immediately invoked function; the callback receives the
         * result as a JSON-encoded string and only logs it.
         */
        fun getDataFromJs(command: String, webView: WebView) {
            webView.evaluateJavascript(
                "(function() { return $command; })();"
            ) { value -> returnDataFromJs(value) }
        }
        fun returnDataFromJs(data: String) {
            Log.i("", "Return string is $data")
        }


        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
        }
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            // Splitting on "?" drops the query, so "modern.html?x=1" still matches.
            val urlParts = url!!.split("?")
            if (urlParts[0].endsWith("modern.html")) {
                view!!.evaluateJavascript(
                        "window.DoCPExit = function() { / Hooking into Captivate's exit behavior to avoid some course exit behavior. / }",
                        null)
            }
        }

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            super.onReceivedError(view, request, error)
        }

        /**
         * Both callbacks receive JSON-encoded values and run on the main thread. Only the
         * configurationJs callback finishes the activity.
         */
        fun shouldOverrideUrlMethods(view: WebView?) {

            view?.evaluateJavascript("localStorage.runtimeXml;") { runtimeXml ->

                val spm = SharedPrefManager.getInstance(instance)

                // scormId and db are unwrapped with !!, so a null in either throws inside the
                // callback. The runtime XML is sent only when the view model returns a file.
                val scormFile=instance.viewModel.updateRuntimeXmlFile(runtimeXml, instance.scormId!!, instance.db!!)
                if (scormFile != null) {

                    instance.viewModel.sendScormRuntimeXml(spm, scormFile, instance.db!!)
                }
            }

            view?.evaluateJavascript("localStorage.configurationJs;") { configurationJs ->
                instance.viewModel.updateConfigurationFile(configurationJs, instance.path!!)
                instance.finish()

            }

        }
    }

    /**
     * Only one dialog is tracked. displayProgressDialog returns early while it shows, and
     * dismissal clears the field so the next call builds a new one.
     */
    var dialog: Dialog? = null
    fun displayProgressDialog() {
        if (dialog != null) {
            if (dialog!!.isShowing) {
                return
            }
        }
        if (!isFinishing) {
            dialog = Dialog(this@ScormPlayerActivity)
            dialog!!.show()
            dialog!!.setCancelable(true)
            if (dialog!!.window != null) {
                dialog!!.window!!
                        .setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
            // The layout is set after show(). The transparent background lets only progress_layout
            // be seen.
            dialog!!.setContentView(R.layout.progress_layout)
        }
    }

    fun dismissProgressDialog() {
        // The isDestroyed check avoids dismissing through a destroyed window. The finally block
        // clears the field even if dismiss throws.
        if (dialog != null && dialog!!.isShowing && !this@ScormPlayerActivity.isDestroyed) {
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
    override fun onResume() {
        super.onResume()
        val spm = SharedPrefManager.getInstance(this)
        // A missing token closes the player only while connected; offline playback continues
        // without one.
        if (spm.getAccessToken == null && ConnectivityHelper.isConnectedToNetwork(this)) finish()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Capture "back" key presses to return from SCORM player exit point
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            // dispatchKeyEvent sees both the down and up actions, so ReturnToLms is evaluated for
            // each. The default handling still runs afterwards.
            val web = findViewById<WebView>(R.id.webview)
            if (null != web) {
                web.evaluateJavascript("Control.ReturnToLms();", null)
            }
        }
        return super.dispatchKeyEvent(event)
    }

}
