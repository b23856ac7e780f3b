/*
 * Callbacks for ad playback and user interaction with ads, registered through
 * addVideoPlayerAdListener.
 */
package com.valrebex.player.core

/** Ad events of a [VimeoVideoPlayer]. */
interface VimeoVideoPlayerAdListener {
    fun onVideoPlayerAdStarted()
    fun onVideoPlayerAdFinished()
    fun onVideoPlayerAdError(exception: Exception?)
    fun onVideoPlayerAdSkipped()
    fun onVideoPlayerAdTapped()
    fun onVideoPlayerAdClicked()
}
