package com.valrebex.player.ott.models.video

import com.google.gson.annotations.SerializedName

/** The latest video of a live event and its live state. */
data class LatestVideoLiveStatus(
    @SerializedName("latest_video_id") val latestVideoId: Long,
    @SerializedName("live_status") val liveStatus: LiveStatus?
)
