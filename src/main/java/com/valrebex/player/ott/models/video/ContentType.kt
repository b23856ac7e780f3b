package com.valrebex.player.ott.models.video

import com.google.gson.annotations.SerializedName

/** Kind of content of a video, as reported to the player analytics. */
enum class ContentType(val value: String) {
    @SerializedName("episode") EPISODE("episode"),
    @SerializedName("movie") MOVIE("movie"),
    @SerializedName("trailer") TRAILER("trailer"),
    @SerializedName("extra") EXTRA("extra"),
    @SerializedName("video") VIDEO("video")
}
