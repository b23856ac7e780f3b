/*
 * Receives each press and seek from the player's controls, one method per control; the seek
 * methods carry the seek bar progress, and the error button carries the error type on display.
 */
package tv.vhx.video.player

import tv.vhx.video.VideoErrorView

/** The presses on the controls of a [PlayerView]. */
interface PlayerControlsListener {
    fun onPlayPausePressed()
    fun onForwardPressed()
    fun onBackwardPressed()
    fun onSkipNextPressed()
    fun onSkipPreviousPressed()
    fun onContinuousPopupPressed()
    fun onContinuousPopupDismissPressed()
    fun onSubtitlePressed()
    fun onFullScreenPressed()
    /**
     * seekingUpdate treats this progress as whole seconds.
     */
    fun onSeeking(progress: Int)
    fun onFinishSeeking(progress: Int)
    fun onErrorButtonPressed(errorType: VideoErrorView.ErrorType)
    fun onPlaybackSettingsPressed()
}
