/*
 * Read-only device and platform details. FresnelService reads apiLevel and deviceModel from it to
 * build its default user agent.
 */
package com.valrebex.bigpicturesdk.utils.globalinfo

/**
 * Details of the device and platform the app runs on.
 */
interface PlatformInfoProvider {
    val deviceManufacturer: String
    val deviceModel: String
    val deviceLanguage: String
    val deviceType: String
    val deviceOrientation: String
    val deviceTextSize: String
    val deviceTextDirection: String
    val isDarkMode: Boolean
    val deviceTimeZone: String
    val deviceCurrency: String
    val screenInfo: ScreenInfo
    val networkType: String
    val name: String
    /**
     * Kept as a String and inserted into the user agent unchanged.
     */
    val apiLevel: String
}
