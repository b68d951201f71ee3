/*
 * Holds one connectivity snapshot and maps it to onboarding title and detail text. The all-false
 * default means the check has not yet run.
 */
package com.braratia.app.ui.onboarding

data class NetworkReadiness(
    val checked: Boolean = false,
    val connected: Boolean = false,
    val wifi: Boolean = false
) {
    val title: String
        get() = when {
            !checked -> "Checking network"
            !connected -> "No network connection"
            !wifi -> "Wi-Fi not connected"
            else -> "Wi-Fi connected"
        }

    val detail: String
        get() = when {
            !checked -> "Checking how this Android phone is connected."
            !connected -> "Connect this phone to Wi-Fi before linking your PC."
            !wifi -> "Connect this phone to the same Wi-Fi network as your Windows PC."
            else -> "Make sure your Windows PC is connected to this same local network."
        }
}
