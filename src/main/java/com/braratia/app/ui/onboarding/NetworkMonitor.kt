/*
 * Turns Android connectivity callbacks into a cold Flow of NetworkReadiness snapshots. Each
 * collector gets the current state at once, then a fresh snapshot on every callback. The callback
 * is unregistered when collection ends.
 */
package com.braratia.app.ui.onboarding

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * The callbacks ignore which network changed and always re-read the active network. Several
 * callbacks can therefore produce the same snapshot, and distinctUntilChanged drops these repeats.
 */
fun Context.networkReadiness(): Flow<NetworkReadiness> = callbackFlow {
    val connectivityManager = getSystemService(ConnectivityManager::class.java)!!

    fun emitCurrent() {
        // trySend does not suspend, so it can run on the callback thread. A failed send is
        // ignored.
        trySend(currentReadiness(connectivityManager))
    }

    val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = emitCurrent()

        override fun onLost(network: Network) = emitCurrent()

        override fun onCapabilitiesChanged(
            network: Network,
            capabilities: NetworkCapabilities
        ) {
            emitCurrent()
        }
    }

    // Emitting before registering means a collector gets a value even if no network with internet
    // capability ever reports.
    emitCurrent()
    connectivityManager.registerNetworkCallback(
        NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build(),
        callback
    )

    awaitClose { connectivityManager.unregisterNetworkCallback(callback) }
}.distinctUntilChanged()

private fun currentReadiness(connectivityManager: ConnectivityManager): NetworkReadiness {
    // If there is no active network, the capabilities are null, so the result is checked=true,
    // connected=false and wifi=false.
    val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
    return NetworkReadiness(
        checked = true,
        connected = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true,
        wifi = capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
    )
}
