/*
 * Loads the course library page into a WebView when the device is connected and a login is stored,
 * and keeps the WebView's history across recreation. The connectivity observer set up in
 * onActivityCreated picks a fresh load, a restore from the Bundle, or a return to StartActivity.
 * onSaveInstanceState writes the WebView state into the Bundle that a later onActivityCreated
 * receives.
 */
package com.sap.litmos.features.webscreens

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

class CourseLibraryFragment : BaseWebFragment() {

    companion object {
        fun newInstance(): CourseLibraryFragment {
            return CourseLibraryFragment()
        }
    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Layout comes from the base class, and every later lookup of R.id.webview relies on that
        // view containing it.
        return super.onCreateView(
            inflater,
            container,
            savedInstanceState
        )
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        ConnectionLiveData(mActivity!!).observe(
            viewLifecycleOwner,
            Observer { isConnected ->
                if (isConnected) {
                    authorization = SharedPrefManager.getInstance(mActivity!!).getAccessToken
                    orgId = SharedPrefManager.getInstance(mActivity!!).getOrgId
                    if (authorization != null && orgId != null) {//make sure login happened
                        if (savedInstanceState==null && view!!.findViewById<WebView>(R.id.webview).url == null ) {
                            view!!.findViewById<WebView>(R.id.webview).loadUrl(SharedPrefManager.getInstance(requireActivity()).getBaseUrl + "home/library", headers)
                        } else if (savedInstanceState != null && view!!.findViewById<WebView>(R.id.webview).url == null)
                            view!!.findViewById<WebView>(R.id.webview).restoreState(savedInstanceState)
                    } else {
                        // A missing token or org id counts as not logged in: StartActivity is
                        // opened and this activity is finished, so Back does not return here.
                        val intent = Intent(mActivity, StartActivity::class.java)
                        startActivity(intent)
                        mActivity!!.finish()
                    }
                } else {
                    displayOfflineAlert()
                }

            })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onSaveInstanceState(outState : Bundle) {
        super.onSaveInstanceState(outState)
        // The view is null once it has been destroyed, so state is saved only while the WebView is
        // present.
        if(view?.findViewById<WebView>(R.id.webview)!=null) {
            view!!.findViewById<WebView>(R.id.webview).saveState(outState)
        }
    }
}
