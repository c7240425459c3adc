/*
 * Answers once whether the device currently has an active network that is connected, using the
 * system connectivity service.
 */
package com.sap.litmos.features

import android.content.Context
import android.net.ConnectivityManager

object ConnectivityHelper {
    /** The current state only; ConnectionLiveData follows the changes. */
    fun isConnectedToNetwork(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network gives false.
        return connectivityManager.activeNetworkInfo?.isConnected ?: false
    }
}
