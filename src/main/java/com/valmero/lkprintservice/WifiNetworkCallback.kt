/*
 * Binds the process to a requested network and reports the outcome to a bridge callback.
 * onAvailable routes the process's traffic through the granted network and responds with result
 * true. onUnavailable responds with result false. onLost removes the binding but sends nothing to
 * the callback.
 */
package com.valmero.lkprintservice

import android.net.ConnectivityManager
import android.net.Network
import android.util.Log

class WifiNetworkCallback(
    private val connectivityManager: ConnectivityManager,
    val activity: MainActivity,
    val cb: JSExternalCall.Callback
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        connectivityManager.bindProcessToNetwork(network)
        Log.d(activity.TAG, "wifiNetworkSpecifierCB onAvailable")
        super.onAvailable(network)
        val resp: MutableMap<String, Any?> = HashMap()
        resp["result"] = true
        cb.onResponse(resp, null)
    }

    override fun onUnavailable() {
        Log.d(activity.TAG, "wifiNetworkSpecifierCB onUnavailable")
        super.onUnavailable()
        val resp: MutableMap<String, Any?> = HashMap()
        resp["result"] = false
        cb.onResponse(resp, null)
    }

    override fun onLost(network: Network) {
        super.onLost(network)
        Log.d(activity.TAG, "wifiNetworkSpecifierCB onLost")
        // Passing null restores the default network, so later connections stop going to the lost
        // one.
        connectivityManager.bindProcessToNetwork(null)
    }
}
