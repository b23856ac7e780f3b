/*
 * Supplies device and platform details for `PlatformInfoProvider` from `Build` constants and
 * `Context` extension properties. Manufacturer and model are read once, when the object is built.
 * Every other value is a getter that is worked out again on each access, so it shows the current
 * locale, orientation, network and display settings.
 */
package com.valrebex.bigpicturesdk.utils.globalinfo

import android.content.Context
import android.os.Build

import com.valrebex.bigpicturesdk.utils.extension.currentGMTOffset
import com.valrebex.bigpicturesdk.utils.extension.currencyCode
import com.valrebex.bigpicturesdk.utils.extension.currentLocale
import com.valrebex.bigpicturesdk.utils.extension.deviceType
import com.valrebex.bigpicturesdk.utils.extension.fontScaleCode
import com.valrebex.bigpicturesdk.utils.extension.isDarkModeEnabled
import com.valrebex.bigpicturesdk.utils.extension.networkType
import com.valrebex.bigpicturesdk.utils.extension.orientation
import com.valrebex.bigpicturesdk.utils.extension.platformType
import com.valrebex.bigpicturesdk.utils.extension.screenInfo
import com.valrebex.bigpicturesdk.utils.extension.textDirectionCode

class DefaultPlatformInfoProvider(private val context: Context) : PlatformInfoProvider {
    override val deviceManufacturer: String = Build.MANUFACTURER
    override val deviceModel: String = Build.MODEL
    override val deviceLanguage: String
        get() = context.currentLocale.language
    /**
     * Reported as the enum's lowercase label, for example `TABLET` becomes "tablet".
     */
    override val deviceType: String
        get() = context.deviceType.analyticsName
    override val deviceOrientation: String
        get() = context.orientation
    override val deviceTextSize: String
        get() = context.fontScaleCode
    override val deviceTextDirection: String
        get() = context.textDirectionCode
    override val isDarkMode: Boolean
        get() = context.isDarkModeEnabled
    /**
     * Unlike the other getters, this one does not use `context`.
     */
    override val deviceTimeZone: String
        get() = currentGMTOffset()
    override val deviceCurrency: String
        get() = context.currencyCode
    override val screenInfo: ScreenInfo
        get() = context.screenInfo
    /**
     * Uses the enum's label, so Bluetooth and Ethernet both come out as "WIFI".
     */
    override val networkType: String
        get() = context.networkType.analyticsName
    override val name: String
        get() = context.platformType
    /**
     * The integer SDK level is sent as text, for example 34 becomes "34".
     */
    override val apiLevel: String
        get() = Build.VERSION.SDK_INT.toString()
}
