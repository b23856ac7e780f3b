/*
 * On each status update from the receiver, copies the buffering, playing and paused flags and any
 * positive stream duration into the CastManager. It then raises events for transitions by
 * comparing against the flags saved before the update. The manager's finished flag lets the
 * playback-finished event fire once until something resets it.
 */
package com.valrebex.player.chromecast

import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.valrebex.player.ott.models.video.Duration

/** Turns the receiver's status updates into the [CastManager]'s state and events. */
internal class RemoteMediaCallback(private val castManager: CastManager) : RemoteMediaClient.Callback() {
    override fun onStatusUpdated() {
        val client = castManager.remoteMediaClient ?: return
        val wasBuffering = castManager.isBufferingCache
        val wasPlaying = castManager.isPlayingCache
        val wasPaused = castManager.isPausedCache
        castManager.isBufferingCache = client.isBuffering
        // Buffering counts as playing, so wasPlaying stays true through buffering and
        // ON_VIDEO_RESUMED does not fire again when buffering ends.
        castManager.isPlayingCache = client.isPlaying || client.isBuffering
        castManager.isPausedCache = client.isPaused
        // streamDuration is in milliseconds, e.g. 90500 gives 90 seconds with the remainder
        // dropped.
        client.mediaInfo?.streamDuration?.takeIf { it > 0 }?.let { castManager.duration = Duration.fromSeconds(it / 1000) }

        when {
            client.isBuffering && !wasBuffering -> castManager.triggerCastEvent(CastManager.CastEvent.ON_VIDEO_STARTED_BUFFERING)
            wasBuffering && !client.isBuffering -> castManager.triggerCastEvent(CastManager.CastEvent.ON_VIDEO_FINISHED_BUFFERING)
        }
        if (client.isPlaying && !wasPlaying) castManager.triggerCastEvent(CastManager.CastEvent.ON_VIDEO_RESUMED)
        if (client.isPaused && !wasPaused) castManager.triggerCastEvent(CastManager.CastEvent.ON_VIDEO_PAUSED)
        if (client.playerState == MediaStatus.PLAYER_STATE_IDLE && !castManager.finished) {
            when (client.idleReason) {
                MediaStatus.IDLE_REASON_FINISHED -> {
                    castManager.finished = true
                    castManager.triggerCastEvent(CastManager.CastEvent.ON_VIDEO_PLAYBACK_FINISHED)
                }
                // Cancelling does not set finished, so this event fires again on every idle update
                // with that reason.
                MediaStatus.IDLE_REASON_CANCELED -> castManager.triggerCastEvent(CastManager.CastEvent.ON_VIDEO_LOADING_CANCELED)
            }
        }
    }
}
