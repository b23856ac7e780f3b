package com.valrebex.player.ott.models.video

import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.core.TextTrack
import java.util.concurrent.TimeUnit
import tv.vhx.api.models.video.playstate.PlayState

/** A video to play, with the play state to start from and its text tracks. */
data class OttVideoInfo(val video: OttVideo, val playState: PlayState? = null, val textTracks: List<TextTrack> = emptyList()) : OttVideo by video {
    override val playbackInfoBuilder: PlaybackInfo.Builder
        get() = PlaybackInfo.Builder.fromOttVideo(video).setTextTracks(textTracks).apply {
            playState?.let { setInitialTime(TimeUnit.SECONDS.toMillis(it.totalSeconds)) }
        }
}
