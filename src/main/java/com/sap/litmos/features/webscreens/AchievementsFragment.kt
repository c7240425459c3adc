/*
 * Shows the achievements web page in a WebView once the device is online and a login is stored. A
 * connectivity LiveData drives it: on each connected signal the observer reads the access token
 * and org id, then loads the page, restores saved WebView state, or sends the user back to
 * StartActivity. An offline signal shows an alert instead.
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

class AchievementsFragment : BaseWebFragment() {
    var isRestored : Boolean = false
    companion object {
        fun newInstance() = AchievementsFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The observer is tied to viewLifecycleOwner, so it stops with the view and may fire again
        // on every connectivity change. The url == null checks below keep a later signal from
        // reloading a page that is already shown.
        ConnectionLiveData(mActivity!!).observe(viewLifecycleOwner, Observer { isConnected ->
            if (isConnected) {
                authorization = SharedPrefManager.getInstance(mActivity!!).getAccessToken
                orgId = SharedPrefManager.getInstance(mActivity!!).getOrgId
                if (authorization != null && orgId != null) {//make sure login happened
                    if (savedInstanceState == null && view!!.findViewById<WebView>(R.id.webview).url == null) {
                        // The parts are joined with no separator, so the base URL must end with
                        // its own: a base of "B/" yields "B/achievements".
                        val course_url = SharedPrefManager.getInstance(requireActivity()).getBaseUrl + "achievements"
                        view!!.findViewById<WebView>(R.id.webview).loadUrl(course_url, headers)
                    } else if (savedInstanceState != null && view!!.findViewById<WebView>(R.id.webview).url == null) {
                    view!!.findViewById<WebView>(R.id.webview).restoreState(savedInstanceState)}
                }
                else {
                    val intent = Intent(mActivity, StartActivity::class.java)
                    startActivity(intent)

                    mActivity!!.finish()
                }
            } else {
                displayOfflineAlert()
            }
        })
    }

}
