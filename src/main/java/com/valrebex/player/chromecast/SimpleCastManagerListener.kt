/*
 * Gives every CastManagerListener callback an empty body, so an implementer overrides only the
 * events it needs. A callback added to CastManagerListener needs a matching empty override here,
 * or classes implementing this interface must implement it themselves.
 */
package com.valrebex.player.chromecast

/** A [CastManagerListener] that ignores every event it does not override. */
interface SimpleCastManagerListener : CastManagerListener {
    override fun onSessionStarting() {}
    override fun onSessionStarted() {}
    override fun onSessionStartFailed() {}
    override fun onSessionEnding() {}
    override fun onSessionEnded() {}
    override fun onSessionSuspended() {}
    override fun onSessionResuming() {}
    override fun onSessionResumed() {}
    override fun onSessionResumeFailed() {}
    override fun onVideoLoadingSuccess() {}
    override fun onVideoLoadingCanceled() {}
    override fun onVideoLoadingFailed() {}
    override fun onVideoProgressUpdated(progress: Long) {}
    override fun onVideoPlaybackFinished() {}
    override fun onVideoStartedBuffering() {}
    override fun onVideoFinishedBuffering() {}
    override fun onVideoPlaybackResumed() {}
    override fun onVideoPlaybackPaused() {}
}
