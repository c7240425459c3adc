/*
 * Loads the learner live-session page in a WebView while the device is online and a login is
 * stored. onViewCreated sets the base class's isLiveSession flag before onActivityCreated
 * registers the connectivity observer. That observer then loads the page, restores it from the
 * Bundle filled by onSaveInstanceState, redirects to StartActivity when the token or org id is
 * missing, or shows the offline alert.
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

class LiveSessionsFragment : BaseWebFragment() {

    companion object {
        fun newInstance(): LiveSessionsFragment {
            return LiveSessionsFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {

        super.onActivityCreated(savedInstanceState)

        // Each connectivity change reruns this block. The url == null checks mean only the first
        // connected signal with an empty WebView loads or restores a page.
        ConnectionLiveData(mActivity!!).observe(viewLifecycleOwner, Observer{ isConnected ->
            if (isConnected) {
                authorization = SharedPrefManager.getInstance(mActivity!!).getAccessToken
                orgId = SharedPrefManager.getInstance(mActivity!!).getOrgId
                if (authorization != null && orgId != null) {//make sure login happened
                    if (savedInstanceState == null && view!!.findViewById<WebView>(R.id.webview).url == null) {
                        val course_url =
                            SharedPrefManager.getInstance(requireActivity()).getBaseUrl + "courses/event/LearnerSession"
                        view!!.findViewById<WebView>(R.id.webview).loadUrl(course_url, headers)
                    } else if (savedInstanceState != null && view!!.findViewById<WebView>(R.id.webview).url == null)
                        view!!.findViewById<WebView>(R.id.webview).restoreState(savedInstanceState)
                }   else {
                    // The user is treated as logged out, so StartActivity is started and this
                    // activity is finished.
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
        // onViewCreated runs before onActivityCreated, so the flag is already true when the
        // observer first loads the page.
        isLiveSession = true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // State is saved only while the WebView is present, since the view can be null at this
        // point.
        if(view?.findViewById<WebView>(R.id.webview)!=null) {
            view!!.findViewById<WebView>(R.id.webview).saveState(outState)
        }
    }

}
