package com.valrebex.player.ott.models.video

import com.google.gson.annotations.SerializedName

/** Ad settings of a video. */
data class Advertising(
    @SerializedName("enabled") val enabled: Boolean = false,
    @SerializedName("ad_tag_url") val adTagUrl: String? = null
)
