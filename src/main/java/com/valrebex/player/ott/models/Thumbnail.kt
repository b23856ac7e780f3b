package com.valrebex.player.ott.models

import com.google.gson.annotations.SerializedName

/** The sizes of one image. */
data class Thumbnail(
    @SerializedName("small") val small: String? = null,
    @SerializedName("medium") val medium: String? = null,
    @SerializedName("large") val large: String? = null,
    @SerializedName("extra_large") val extraLarge: String? = null,
    @SerializedName("source") val source: String? = null,
    @SerializedName("blurred") val blurred: String? = null
)
