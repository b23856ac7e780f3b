/*
 * Supplies empty default bodies for the player callbacks listed here, so an implementing class
 * overrides only the events it needs and silently ignores the rest.
 */
package com.valrebex.player.core

interface SimpleVimeoVideoPlayerListener : VimeoVideoPlayerListener {
  override fun onLoadingVideo() {}
  override fun onVideoLoaded() {}
  override fun onVideoPlayerStartedBuffering() {}
  override fun onVideoPlayerFinishedBuffering(bufferedPosition: Long) {}
  override fun onVideoPlayerStarted() {}
  override fun onVideoPlayerPaused() {}
  override fun onVideoPlayerResumed() {}
  override fun onTracksLoaded() {}
  override fun onVideoPlayerSeeked(newTimecode: Long) {}
  override fun onVideoPlayerProgress(currentTimecode: Long) {}
  override fun onVideoPlayerFinished() {}
  override fun onVideoPlayerError(exception: Exception) {}
  /**
   * The track id is nullable, so an override should handle a null id.
   */
  override fun onSubtitleTrackChanged(currentSubtitleTrackId: String?) {}
  override fun onFullscreenStateChanged(isFullscreen: Boolean) {}
  override fun onCastStateChanged(isCasting: Boolean) {}
}
