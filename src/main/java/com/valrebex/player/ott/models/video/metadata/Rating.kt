package com.valrebex.player.ott.models.video.metadata

import com.google.gson.annotations.SerializedName

/** An age rating of an item in one location. */
data class Rating(
    @SerializedName("rating") val rating: String?,
    @SerializedName("location") val location: String?,
    @SerializedName("type") val type: String?
)
