package com.valrebex.player.ott.models.video

import com.valrebex.player.core.PlaybackInfo
import java.util.concurrent.TimeUnit
import tv.vhx.api.models.video.playstate.PlayState

/** A video to play, with the play state to start from. */
data class OttVideoInfo(val video: OttVideo, val playState: PlayState? = null) : OttVideo by video {
    override val playbackInfoBuilder: PlaybackInfo.Builder
        get() = PlaybackInfo.Builder.fromOttVideo(video).apply {
            playState?.let { setInitialTime(TimeUnit.SECONDS.toMillis(it.totalSeconds)) }
        }
}
