/*
 * Callbacks through which a CastManager reports session changes and remote playback changes. Each
 * member here is abstract, and SimpleCastManagerListener gives every one an empty default.
 */
package com.valrebex.player.chromecast

/** Cast session and remote playback events of a [CastManager]. */
interface CastManagerListener {
    fun onSessionStarting()
    fun onSessionStarted()
    fun onSessionStartFailed()
    fun onSessionEnding()
    fun onSessionEnded()
    fun onSessionSuspended()
    fun onSessionResuming()
    fun onSessionResumed()
    fun onSessionResumeFailed()
    fun onVideoLoadingSuccess()
    fun onVideoLoadingCanceled()
    fun onVideoLoadingFailed()
    fun onVideoProgressUpdated(progress: Long)
    fun onVideoPlaybackFinished()
    fun onVideoStartedBuffering()
    fun onVideoFinishedBuffering()
    fun onVideoPlaybackResumed()
    fun onVideoPlaybackPaused()
}
