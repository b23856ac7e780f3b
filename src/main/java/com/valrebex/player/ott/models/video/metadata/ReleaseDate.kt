package com.valrebex.player.ott.models.video.metadata

import com.google.gson.annotations.SerializedName
import java.util.Date

/** The release date of an item in one location. */
data class ReleaseDate(
    @SerializedName("date") val date: Date?,
    @SerializedName("location") val location: String?
)
