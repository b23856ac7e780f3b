package com.valrebex.player.ott.models.video

import com.google.gson.annotations.SerializedName

/** A playable stream of a video. */
data class OttStream(@SerializedName("url") val url: String)
