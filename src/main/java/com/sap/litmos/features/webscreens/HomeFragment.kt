/*
 * Opens the mobile login URL in a WebView as the home screen once the device is online and an
 * access token and org id are stored. Otherwise it returns to StartActivity, or it shows an
 * offline alert. onAttach stores the host Activity in mActivity. The observer in onActivityCreated
 * then dereferences mActivity with !! for the connectivity LiveData and for SharedPrefManager.
 */
package com.sap.litmos.features.webscreens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.lifecycle.Observer
import com.sap.litmos.features.ConnectionLiveData
import com.sap.litmos.release.R
import com.sap.litmos.release.StartActivity
import com.sap.litmos.utils.SharedPrefManager

class HomeFragment : BaseWebFragment() {



    companion object {
        fun newInstance(): HomeFragment {
            return HomeFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Every connected signal reruns this block. The url == null checks keep it from reloading
        // or restoring once the WebView has a page.
        ConnectionLiveData(mActivity!!).observe(viewLifecycleOwner, Observer { isConnected ->
            if (isConnected) {
                authorization = SharedPrefManager.getInstance(mActivity!!).getAccessToken
                orgId = SharedPrefManager.getInstance(mActivity!!).getOrgId
                if (authorization != null && orgId != null) {//make sure login happened
                    if (savedInstanceState == null && view!!.findViewById<WebView>(R.id.webview).url == null) {
                        // The base URL is joined directly to "account/mobileapplogin" and sent
                        // with headers, so a base of "B/" gives "B/account/mobileapplogin".
                        view!!.findViewById<WebView>(R.id.webview).loadUrl(SharedPrefManager.getInstance(mActivity!!).getBaseUrl + "account/mobileapplogin", headers)
                    } else if (savedInstanceState != null && view!!.findViewById<WebView>(R.id.webview).url == null) {
                        view!!.findViewById<WebView>(R.id.webview).restoreState(savedInstanceState)
                    }

                }
                else {
                    // Without both stored values the user is sent back to StartActivity, and this
                    // activity is closed.
                    val intent = Intent(mActivity, StartActivity::class.java)
                    startActivity(intent)
                    mActivity!!.finish()
                }
            } else {
                displayOfflineAlert()
            }
        })
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Only an Activity context is stored; for any other context mActivity keeps whatever value
        // it already had.
        if (context is Activity)
            mActivity = context
    }
}
