/*
 * Decides from a snapshot of player state whether playback should run: a play request is required,
 * plus either casting, background audio, picture-in-picture or a resumed fragment.
 */
package tv.vhx.interactors.player

/**
 * [ShouldPlayInteractor] handles the responsibility of knowing
 * whether playback should be happening or not.
 */
class ShouldPlayInteractor(
    private val isCasting: Boolean,
    private val isInPictureInPictureMode: Boolean,
    private val isFragmentResumed: Boolean,
    private val playActionRequested: Boolean,
    private val isBackgroundAudioEnabled: Boolean,
) {
    private val isPlayingOnExternalPlayer: Boolean =
        isCasting || isBackgroundAudioEnabled || isInPictureInPictureMode

    fun shouldPlay(): Boolean {
        return when (playActionRequested) {
            // Casting, background audio or picture-in-picture let playback continue while the
            // fragment is paused.
            true -> isPlayingOnExternalPlayer || isFragmentResumed
            false -> false
        }
    }
}
