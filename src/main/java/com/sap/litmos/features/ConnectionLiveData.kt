package com.sap.litmos.features

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.lifecycle.LiveData

/**
 * Emits true or false as network connectivity changes while it has active observers.
 */
class ConnectionLiveData(context: Context) : LiveData<Boolean>() {
    private val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /** The networks the callback reports available; below API 24 it reports every connected one. */
    private val networks = HashSet<Network>()

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private val listener = object : ConnectivityManager.NetworkCallback() {

        override fun onAvailable(network: Network) {
            // postValue rather than setValue, because the callbacks can arrive off the main
            // thread.
            networks.add(network)
            postValue(true)
        }

        override fun onLost(network: Network) {
            // The default-network callback (API 24+) reports a loss only when no network is left.
            // Below API 24 every connected network is tracked, so offline only once none is left.
            networks.remove(network)
            postValue(Build.VERSION.SDK_INT < Build.VERSION_CODES.N && networks.isNotEmpty())
        }

        override fun onUnavailable() {
            postValue(false)
        }

    }

    override fun onActive() {
        // Seeds the current state first, since the callbacks report only later changes.
        val isConnected: Boolean = connectivityManager.activeNetworkInfo?.isConnected ?: false
        postValue(isConnected)
        networks.clear()
        // From API 24 the default network is tracked; older versions use a request with the
        // builder's default capabilities.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            connectivityManager.registerDefaultNetworkCallback(listener)
        } else {
            val builder = NetworkRequest.Builder()
            connectivityManager.registerNetworkCallback(builder.build(), listener)
        }
    }

    override fun onInactive() {
        // Unregisters the same listener registered in onActive, keeping each registration paired.
        connectivityManager.unregisterNetworkCallback(listener)
    }
}
