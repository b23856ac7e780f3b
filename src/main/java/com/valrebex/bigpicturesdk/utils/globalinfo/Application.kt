package com.valrebex.bigpicturesdk.utils.globalinfo

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import com.valrebex.bigpicturesdk.config.Version

@JsonClass(generateAdapter = true)
internal data class Application(
    /**
     * The name of the application associated with this event.
     */
    @Json(name = "application")
    val name: String,
    @Json(name = "product")
    val product: String,
    /**
     * The ID of the session during which this event was created.
     */
    @Json(name = "session_id")
    val sessionId: Int,
    /**
     * The build number of the application associated with this event.
     */
    @Json(name = "build_number")
    val buildNumber: String,
    /**
     * Device id; NOT gaid
     */
    @Json(name = "device_id")
    val installationId: String,
    /**
     * The time at which the session during which this event was created began.
     */
    @Json(name = "session_started_at")
    val sessionStartTime: Long,
    /**
     * Whether the application was running in the background when this event was produced.
     */
    @Json(name = "in_background")
    val isAppInBackground: Boolean,
    /**
     * What permissions has the application declared including granted
     */
    @Json(name = "application_permissions")
    val permissions: List<String>,
    @Json(name = "version")
    val version: Version,
)
