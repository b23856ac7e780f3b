package io.swagger.client.models

import com.squareup.moshi.Json

/**
 * An event as the Fresnel service receives it.
 */
data class Event(
    @Json(name = "name") val name: String,
    @Json(name = "ts_ms") val tsMs: Long,
    @Json(name = "version") val version: Int,
    @Json(name = "fields") val fields: Any
)
