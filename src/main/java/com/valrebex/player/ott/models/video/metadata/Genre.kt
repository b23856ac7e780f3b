package com.valrebex.player.ott.models.video.metadata

import com.google.gson.annotations.SerializedName

/** A genre of an item. */
data class Genre(
    @SerializedName("name") val name: String,
    @SerializedName("keyword") val keyword: String?
)
