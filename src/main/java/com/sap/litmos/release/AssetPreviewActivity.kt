/*
 * Shows a downloaded asset: video types load into the embedded WebView from a file URL, while
 * every other type is handed to an external app and this screen closes. onCreate configures the
 * WebView and reads the path, asset id and MIME type from intent extras. It then starts a
 * background lookup of the asset's database record and picks a display path through loadwebView. A
 * progress dialog follows the OfflineAssetsViewModel loading flag, and onResume closes the screen
 * when no access token is stored while online.
 */
package com.sap.litmos.release

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.net.http.SslError
import android.os.AsyncTask
import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.sap.litmos.data.local.AppDatabase
import com.sap.litmos.data.local.AssetFile
import com.sap.litmos.features.ConnectivityHelper
import com.sap.litmos.features.offlineAssets.OfflineAssetsViewModel
import com.sap.litmos.utils.SharedPrefManager
import kotlinx.android.synthetic.main.scorm_player.*
import java.io.File

class AssetPreviewActivity : AppCompatActivity() {

    var mimeType: String? = null
    var content: String? = null
    var assetId: String? = null
    var assetFile: AssetFile? = null
    private lateinit var viewModel: OfflineAssetsViewModel
    var dialog: Dialog? = null
    var db: AppDatabase? = null
    var path: String? = null
    var fileType: String? = null


    companion object {
        /**
         * Every construction overwrites this, so it holds the most recently created instance;
         * reading it before any instance exists throws.
         */
        lateinit var instance: AssetPreviewActivity
    }

    init {
        instance = this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(this, R.color.black)
        setContentView(R.layout.scorm_player)

        viewModel = ViewModelProviders.of(this).get(OfflineAssetsViewModel::class.java)
        db = AppDatabase.getInstance(this)
        webview.clearCache(true)
        webview.clearHistory()
        // A 1 percent initial scale, together with the wide viewport and overview mode set below,
        // starts content zoomed out to fit the screen width.
        webview.setInitialScale(1)
        webview.settings.apply {
            allowFileAccess = true
            // File URLs may be loaded, but scripts running in them cannot read other file URLs or
            // other origins.
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            builtInZoomControls = true
            allowFileAccess = true
            domStorageEnabled = true
            javaScriptEnabled = true
            setSupportZoom(true)
            loadWithOverviewMode = true
            useWideViewPort = true
            javaScriptCanOpenWindowsAutomatically = true
            allowContentAccess = true
            loadsImagesAutomatically = true
            databaseEnabled = true
        }
        val webViewClient = HelloWebViewClient()
        webview.webViewClient = webViewClient
        webview.webChromeClient = WebChromeClient()
        // Creates the app-private "database" directory if it does not exist yet
        applicationContext.getDir("database", Context.MODE_PRIVATE)
        webview.settings.userAgentString =  webview.settings.userAgentString + "/LitmosMobileApp"

        if (intent.extras != null) {
            // Extras are read only here; with no extras, path and mimeType stay null and nothing
            // is loaded below.
            path = intent.extras!!.getString("url")
            content = intent.extras!!.getString("content")
            assetId = intent.extras!!.getString("assetId")
            mimeType = intent.extras!!.getString("mimeType")

        }

        @SuppressLint("StaticFieldLeak")
        val fetchAssetFileFromDb = object : AsyncTask<Void, Int, AssetFile>() {
            override fun doInBackground(vararg voids: Void): AssetFile? {
                if (assetId != null) {
                    // The record is stored in the assetFile field as a side effect; when assetId
                    // is null the task returns whatever assetFile already holds.
                    assetFile = db!!.daoAccess().getAssetFileByAssetId(assetId!!)
                }

                return assetFile
            }


            override fun onPostExecute(result: AssetFile?) {
                super.onPostExecute(result)

            }
        }
        // The lookup runs asynchronously and is not awaited, so assetFile may still be null while
        // the page below loads.
        fetchAssetFileFromDb.execute()


        val isLoading = Observer<Boolean> { isLoading ->
            if (isLoading)
                displayProgressDialog()
            else
                dismissProgressDialog()
        }


        // Both extras must be present; if either the URL or the MIME type is missing, the WebView
        // stays blank.
        if (path != null && mimeType!= null) {
                    loadwebView(path!!,mimeType!!)
        }
        viewModel.isLoading.observe(this, isLoading)

    }

    /**
     * Keeps link navigation inside this WebView; the remaining callbacks only forward to the
     * default WebViewClient behaviour.
     */
    class HelloWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(
            view: WebView,
            request: WebResourceRequest
        ): Boolean {
            // Returning false lets the WebView load the requested URL itself.
            return false
        }

        /**
         * String-based callback: the URL is loaded explicitly into the same WebView, and returning
         * true marks it as handled.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            view.loadUrl(url)
            return true
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
        }

        override fun onPageCommitVisible(view: WebView, url: String) {
            super.onPageCommitVisible(view, url)
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
        }

        override fun onReceivedError(
            view: WebView,
            request: WebResourceRequest,
            error: WebResourceError
        ) {
            super.onReceivedError(view, request, error)
        }

        override fun onReceivedHttpError(
            view: WebView,
            request: WebResourceRequest,
            errorResponse: WebResourceResponse
        ) {
            super.onReceivedHttpError(view, request, errorResponse)
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            super.onReceivedSslError(view, handler, error)
        }

    }

    /**
     * Only the MIME type picks the path: anything containing "video" loads in the WebView and
     * anything else goes to openWebPage. The slash check reads the path field, which equals
     * localPath when called from onCreate.
     */
    fun loadwebView(localPath: String, mimeType:String) {
        if ( mimeType.contains("video")) {
            if (path!!.startsWith("/", ignoreCase = true)) {
                val videoUrl = Uri.parse("file://$localPath").toString()
                webview.loadUrl(videoUrl)
            } else {
                val videoUrl = Uri.parse("file:///$localPath").toString()
                webview.loadUrl(videoUrl)
            }

        }
        else{
            openWebPage(path!!)
        }
    }
    fun openWebPage(localPath: String) {
        val file = File(localPath)
        // The authority must match a FileProvider declared for the app and the file must lie in
        // one of its configured paths, otherwise getUriForFile throws IllegalArgumentException.
        val browserIntent = Intent(Intent.ACTION_VIEW, FileProvider.getUriForFile(this, "com.sap.litmos.release.fileProvider", file))
        // Gives the receiving app temporary read access to the content URI, which it could not
        // open otherwise.
        browserIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            if (browserIntent.resolveActivity(packageManager) != null) {
                startActivity(browserIntent)
                // The screen closes once the file is handed off or when no viewer exists; after a
                // caught exception it stays open.
                finish()
            } else {
                Toast.makeText(this,"No application found to open file",Toast.LENGTH_SHORT).show()
                finish()
            }
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this,"No application found to open file",Toast.LENGTH_SHORT).show()

        } catch (e: Exception) {
            e.printStackTrace()

        }
    }

    fun displayProgressDialog() {

        // Returns early while a dialog is already showing, so repeated true loading values do not
        // stack dialogs.
        if (dialog != null && dialog!!.isShowing) {
            return
        }
        // Showing a dialog on a finishing activity can fail with a window error, so no dialog is
        // created then.
        if (!this.isFinishing) {
            dialog = Dialog(this)
            dialog!!.show()
            dialog!!.setCancelable(true)
            dialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog!!.setContentView(R.layout.progress_layout)
        }
    }

    fun dismissProgressDialog() {

        // This is skipped once the activity is destroyed; the finally block clears the reference
        // so the next display call builds a fresh dialog.
        if (dialog != null && dialog!!.isShowing && !isDestroyed) {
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
        // Closes the preview when no access token is stored, but only while the device is online;
        // offline viewing continues without a token.
        if (SharedPrefManager.getInstance(this).getAccessToken == null && ConnectivityHelper.isConnectedToNetwork(this))
            finish()
    }


    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        return super.dispatchKeyEvent(event)
    }
}
