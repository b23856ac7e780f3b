/*
 * Holds a screen's dpi, height, width and size text; @JsonClass makes Moshi use
 * ScreenInfoJsonAdapter for it.
 */
package com.valrebex.bigpicturesdk.utils.globalinfo

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ScreenInfo(
    @Json(name = "dpi") val dpi: Float,
    @Json(name = "height") val height: Int,
    @Json(name = "width") val width: Int,
    @Json(name = "size") val size: String,
)
