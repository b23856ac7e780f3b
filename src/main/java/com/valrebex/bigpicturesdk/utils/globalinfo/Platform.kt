/*
 * Holds one snapshot of device and environment values that Moshi serializes to JSON through a
 * generated adapter, writing each property under the key named in its Json annotation.
 */
package com.valrebex.bigpicturesdk.utils.globalinfo

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Platform(
    @Json(name = "device_language") val deviceLanguage: String,
    @Json(name = "device_type") val deviceType: String,
    @Json(name = "device_model") val deviceManufacturer: String,
    @Json(name = "device_model_id") val deviceModel: String,
    @Json(name = "device_orientation") val deviceOrientation: String,
    @Json(name = "device_text_size") val deviceTextSize: String,
    @Json(name = "device_text_direction") val deviceTextDirection: String,
    @Json(name = "dark_mode") val isDarkMode: Boolean,
    @Json(name = "advertiser_id") val advertisingId: String,
    @Json(name = "device_timezone") val deviceTimeZone: String,
    @Json(name = "device_currency") val deviceCurrency: String,
    @Json(name = "screen") val screenInfo: ScreenInfo,
    @Json(name = "network") val networkType: String,
    @Json(name = "platform") val name: String
)
