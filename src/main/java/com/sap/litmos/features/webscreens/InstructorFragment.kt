/*
 * Shows the instructor events page in a WebView while the device is connected and a login is
 * stored. It carries the WebView state through recreation. The observer registered in
 * onActivityCreated reruns on each connectivity change. It loads the page on first creation,
 * restores the page from the Bundle written by onSaveInstanceState, redirects to StartActivity
 * when no token or org id is stored, or shows the offline alert.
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

class InstructorFragment : BaseWebFragment() {


    companion object {
        fun newInstance(): InstructorFragment {
            return InstructorFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // The base class inflates the layout, and it must contain the WebView with id webview that
        // the later code looks up with !!.
        return super.onCreateView(inflater, container,savedInstanceState)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoped to viewLifecycleOwner, so no callbacks arrive after the view is destroyed.
        ConnectionLiveData(mActivity!!).observe(viewLifecycleOwner, Observer { isConnected ->
            if (isConnected) {
                authorization = SharedPrefManager.getInstance(mActivity!!).getAccessToken
                orgId = SharedPrefManager.getInstance(mActivity!!).getOrgId
                if (authorization!=null && orgId!=null) {//make sure login happened
                    if (savedInstanceState == null && view!!.findViewById<WebView>(R.id.webview).url == null) {
                        val course_url =
                            SharedPrefManager.getInstance(requireActivity()).getBaseUrl + "courses/event/instructor"
                        view!!.findViewById<WebView>(R.id.webview).loadUrl(course_url, headers)
                    } else if (savedInstanceState != null && view!!.findViewById<WebView>(R.id.webview).url == null)
                        // Runs only when there is a saved Bundle and the WebView has no page yet.
                        view!!.findViewById<WebView>(R.id.webview).restoreState(savedInstanceState)
                }
                else {
                    // Missing login data sends the user to StartActivity and finishes the current
                    // activity.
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
        // The view is checked for null first, because it can be absent when state is saved.
        if(view?.findViewById<WebView>(R.id.webview)!=null) {
            view!!.findViewById<WebView>(R.id.webview).saveState(outState)
        }
    }
}
