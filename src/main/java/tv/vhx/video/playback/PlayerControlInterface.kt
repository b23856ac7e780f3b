package tv.vhx.video.playback

import tv.vhx.VHXApplication

/** Media controls that outside sources (media buttons, audio focus) drive the player with. */
interface PlayerControlInterface {
    fun play()
    fun pause() {}
    fun skipNext()
    fun skipPrevious()
    fun isPlaying(): Boolean = VHXApplication.player.isPlaying
}
