package com.valrebex.bigpicturesdk.config

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Version of the Big Picture SDK as described in the config.
 *
 * @param fullVersion the major, minor, and patch version numbers. ex. 16.14.5
 * @param major main version number. ex 16
 * @param minor minor version number. ex 14
 * @param patch patch version number. ex 5
 */
@JsonClass(generateAdapter = true)
data class Version(@Json(name = "full") val fullVersion: String,
                   @Json(name = "major") val major: String,
                   @Json(name = "minor") val minor: String,
                   @Json(name = "patch") val patch: String)
