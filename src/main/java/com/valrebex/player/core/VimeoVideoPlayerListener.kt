/*
 * Callbacks that VimeoVideoPlayer sends from ExoPlayer events, its own setters and cast session
 * changes. Loading, loaded and started fire at most once per loaded video; the other callbacks may
 * repeat.
 */
package com.valrebex.player.core

/** Playback events of a [VimeoVideoPlayer]. */
interface VimeoVideoPlayerListener {
    fun onLoadingVideo()
    fun onVideoLoaded()
    fun onVideoPlayerStartedBuffering()
    fun onVideoPlayerFinishedBuffering(bufferedPosition: Long)
    fun onVideoPlayerStarted()
    fun onVideoPlayerPaused()
    fun onVideoPlayerResumed()
    fun onTracksLoaded()
    fun onVideoPlayerSeeked(newTimecode: Long)
    fun onVideoPlayerProgress(currentTimecode: Long)
    fun onVideoPlayerFinished()
    fun onVideoPlayerError(exception: Exception)
    fun onSubtitleTrackChanged(currentSubtitleTrackId: String?)
    fun onFullscreenStateChanged(isFullscreen: Boolean)
    fun onCastStateChanged(isCasting: Boolean)
}
