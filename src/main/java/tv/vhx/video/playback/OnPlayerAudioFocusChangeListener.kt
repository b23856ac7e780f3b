/*
 * Pauses the player when audio focus is lost and resumes it on regaining focus, but only if this
 * listener did the pausing. Permanent loss pauses at once. Transient loss waits CHECK_DELAY ms on
 * the main looper and pauses only if the phone is ringing or in a call. wasPausedByAudioFocusLoss
 * carries that state from the loss to the later gain.
 */
package tv.vhx.video.playback

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper

class OnPlayerAudioFocusChangeListener(private val contextProvider: ContextProvider, private val playerInterface: PlayerControlInterface) : AudioManager.OnAudioFocusChangeListener {

    interface ContextProvider {
        fun getContext(): Context?
    }

    companion object {
        const val CHECK_DELAY = 100L
    }

    /**
     * Set only when this listener pauses playback and cleared on resume, so a player the user
     * paused stays paused when focus returns.
     */
    var wasPausedByAudioFocusLoss = false

    /**
     * The action runs on the UI thread only if the context is an Activity; otherwise it is
     * dropped.
     */
    private fun dispatchAction(action: (player: PlayerControlInterface) -> Unit) {
        (contextProvider.getContext() as? Activity)?.runOnUiThread {
            action(playerInterface)
        }
    }

    override fun onAudioFocusChange(focusChange: Int) {
        // Without a context or AudioManager the change is ignored and the flag stays as it was.
        val audioManager = contextProvider.getContext()?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return

        when (focusChange) {
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                // Check a moment later whether the transient loss comes from a call or ringtone.
                Handler(Looper.getMainLooper()).postDelayed(
                    {
                        // The mode is read after the delay, not when the focus change arrives.
                        val mode = audioManager.mode
                        if ((mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_RINGTONE) && playerInterface.isPlaying()) {
                            playerInterface.pause()
                            wasPausedByAudioFocusLoss = true
                        }
                    },
                    CHECK_DELAY,
                )
            }
            AudioManager.AUDIOFOCUS_LOSS -> {
                if (playerInterface.isPlaying()) {
                    playerInterface.pause()
                    wasPausedByAudioFocusLoss = true
                }
            }
            AudioManager.AUDIOFOCUS_GAIN -> {
                if (!playerInterface.isPlaying() && wasPausedByAudioFocusLoss) {
                    dispatchAction { it.play() }
                    // Cleared at once even though play runs later on the UI thread, or not at all
                    // when there is no Activity.
                    wasPausedByAudioFocusLoss = false
                }
            }
        }
    }
}
