/*
 * Uses the video's own playback info builder when it has one, and otherwise builds one from the
 * video. It lets the caller adjust the builder, then registers a live-stream manager as a player
 * listener and feeds it the current status, with a missing status treated as pending.
 */
package com.valrebex.player.ott.live

import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.core.VimeoVideoPlayer
import com.valrebex.player.ott.models.video.LiveStatus
import com.valrebex.player.ott.models.video.OttVideo

/** Plays the live video [videoInfo] once it is live; [block] adjusts its playback info. */
fun VimeoVideoPlayer.loadOttLiveVideo(
    videoInfo: OttVideo,
    block: (PlaybackInfo.Builder) -> Unit,
    eventHandler: (OttLiveStreamManager.LiveEvent) -> Unit
): OttLiveStreamManager {
    val builder = videoInfo.playbackInfoBuilder ?: PlaybackInfo.Builder.fromOttVideo(videoInfo)
    block(builder)
    return OttLiveStreamManager(videoInfo, { builder.build() }, this, eventHandler).also {
        addVideoPlayerListener(it)
        it.loadLiveStatus(videoInfo.liveStatus ?: LiveStatus.PENDING)
    }
}
