/*
 * Context extension properties that read connectivity, UI mode, display metrics, resource
 * configuration and locale, and turn each into an enum, a data object or a short string code. Some
 * build on others: isConnectedToNetwork reads networkType, platformType reads deviceType, and
 * currencyCode reads currentLocale. Every getter queries the system again on each read, and
 * nothing is cached.
 */
package com.valrebex.bigpicturesdk.utils.extension

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.view.View

import androidx.core.content.ContextCompat
import androidx.core.os.ConfigurationCompat

import com.valrebex.bigpicturesdk.R
import com.valrebex.bigpicturesdk.utils.globalinfo.DeviceType
import com.valrebex.bigpicturesdk.utils.globalinfo.NetworkType
import com.valrebex.bigpicturesdk.utils.globalinfo.ScreenInfo

import java.util.Currency
import java.util.Locale

/**
 * True for any transport that networkType resolves, Bluetooth included, and false only for
 * NO_SERVICE.
 */
internal val Context.isConnectedToNetwork: Boolean
    get() = networkType != NetworkType.NO_SERVICE

/**
 * The suppression covers activeNetworkInfo and the TYPE_* constants used on the pre-M branch.
 */
@Suppress("DEPRECATION")
internal val Context.networkType: NetworkType
    get() {
        val connectivityManager = ContextCompat.getSystemService(this, ConnectivityManager::class.java)
        // On API 23 and later the active network's capabilities decide the type. A missing
        // manager, no active network or null capabilities all fall through the elvis to
        // NO_SERVICE.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) connectivityManager?.run {
            getNetworkCapabilities(activeNetwork)?.run {
                when {
                    // The order of checks sets priority, so Ethernet wins over everything and a
                    // network that reports both Wi-Fi and cellular is classed as WIFI.
                    hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> NetworkType.ETHERNET
                    hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> NetworkType.BLUETOOTH
                    hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkType.WIFI
                    hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkType.CELLULAR
                    else -> NetworkType.NO_SERVICE
                }
            }
        } ?: NetworkType.NO_SERVICE else when (connectivityManager?.activeNetworkInfo?.type) {
            // The legacy branch maps the old type ints directly.
            ConnectivityManager.TYPE_ETHERNET -> NetworkType.ETHERNET
            ConnectivityManager.TYPE_BLUETOOTH -> NetworkType.BLUETOOTH
            ConnectivityManager.TYPE_WIFI -> NetworkType.WIFI
            else -> {
                // Any other type, not only mobile, counts as CELLULAR while connected or
                // connecting. A null manager or no active info gives NO_SERVICE.
                if (connectivityManager?.activeNetworkInfo?.isConnectedOrConnecting == true) NetworkType.CELLULAR else NetworkType.NO_SERVICE
            }
        }
    }

internal val Context.deviceType: DeviceType
    get() {
        val uiModeManager = ContextCompat.getSystemService(this, UiModeManager::class.java)
        // TV UI mode outranks the is_tablet resource flag, and a missing UiModeManager skips the
        // TV check. The boolean resource then picks TABLET or PHONE.
        return if (uiModeManager != null && uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) DeviceType.TV else if (resources.getBoolean(R.bool.is_tablet)) DeviceType.TABLET else DeviceType.PHONE
    }

internal val Context.screenInfo: ScreenInfo
    get() {
        val metrics = resources.displayMetrics
        val height = metrics.heightPixels
        val width = metrics.widthPixels
        // The label puts height first, so metrics of 1920 high by 1080 wide give "1920 x 1080".
        return ScreenInfo(metrics.density, height, width, "$height x $width")
    }

internal val Context.platformType: String
    get() {
        return if (deviceType == DeviceType.TV) "android_tv" else "android"
    }

internal val Context.isDarkModeEnabled: Boolean
    get() {
        // Only the night bits of uiMode are kept, so NIGHT_NO and NIGHT_UNDEFINED both report
        // false.
        return when (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
            Configuration.UI_MODE_NIGHT_YES -> true
            else -> false
        }
    }

internal val Context.orientation: String
    get() {
        // Any value other than landscape, including undefined, reports "portrait".
        return when (resources.configuration.orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> "landscape"
            else -> "portrait"
        }
    }

internal val Context.currencyCode: String
    get() {
        return try {
            // Currency.getInstance throws for a locale without a supported country, such as a
            // language-only locale, and that case returns "N/A".
            Currency.getInstance(currentLocale).currencyCode
        } catch (e: Exception) {
            "N/A"
        }
    }

internal val Context.textDirectionCode: String
    get() {
        return when (resources.configuration.layoutDirection) {
            View.LAYOUT_DIRECTION_RTL -> "RTL"
            else -> "LTR"
        }
    }

internal val Context.fontScaleCode: String
    get() {
        // Only an exact 1.0 gives "medium", so 1.15 is "large" and 0.85 is "small".
        val fs = resources.configuration.fontScale
        return when {
            fs < 1.0f -> "small"
            fs > 1.0f -> "large"
            else -> "medium"
        }
    }

internal val Context.currentLocale: Locale
    get() {
        val locales = ConfigurationCompat.getLocales(resources.configuration)
        // Takes the first locale in the configuration's list and falls back to the JVM default
        // when the list is empty, so the !! only runs on a non-empty list.
        return if (locales.isEmpty) Locale.getDefault() else locales[0]!!
    }
