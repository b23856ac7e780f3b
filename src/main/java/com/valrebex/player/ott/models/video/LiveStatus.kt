/*
 * Gson maps the five lowercase live-state strings sent by the API to these constants through their
 * annotations.
 */
package com.valrebex.player.ott.models.video

import com.google.gson.annotations.SerializedName

/** State of a live video. */
enum class LiveStatus {
    @SerializedName("pending") PENDING,
    @SerializedName("preview") PREVIEW,
    @SerializedName("started") STARTED,
    @SerializedName("disconnected") DISCONNECTED,
    @SerializedName("ended") ENDED
}
