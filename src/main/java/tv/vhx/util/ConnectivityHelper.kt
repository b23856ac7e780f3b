/*
 * Classifies the active network as none, metered non-Wi-Fi, or Wi-Fi/unmetered from
 * ConnectivityManager, and exposes a connected flag built on that classification.
 */
package tv.vhx.util

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import tv.vhx.VHXApplication

internal fun ConnectivityManager.getCurrentConnectionType() = activeNetworkInfo?.let {
    if (!it.isConnected) {
        ConnectionType.NO_CONNECTION
    } else {
        if (!isUsingWifi() && isActiveNetworkMetered) {
            ConnectionType.CELLULAR_OR_METERED
        } else {
            ConnectionType.WIFI_OR_NOT_METERED
        }
    }
} ?: ConnectionType.NO_CONNECTION

/**
 * True when the legacy network type is Wi-Fi or, on API 23 and later, the active network's
 * capabilities include Wi-Fi transport; below 23 only the legacy type counts.
 */
private fun ConnectivityManager.isUsingWifi() = activeNetworkInfo?.type == ConnectivityManager.TYPE_WIFI
        || if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    getNetworkCapabilities(activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ?: false
} else null ?: false

/** Tells whether the device has a network connection. */
object ConnectivityHelper {
    val hasNetworkAccess: Boolean
        get() = VHXApplication.context.getSystemService(ConnectivityManager::class.java)
            .getCurrentConnectionType() != ConnectionType.NO_CONNECTION
}
