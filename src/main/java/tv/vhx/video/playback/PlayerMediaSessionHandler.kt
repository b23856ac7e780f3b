/*
 * Turns media button intents into player commands. Key-down events for pause, play, next and
 * previous call the matching PlayerControlInterface method.
 */
package tv.vhx.video.playback

import android.content.Intent
import android.view.KeyEvent

class PlayerMediaSessionHandler(private val playerInterface: PlayerControlInterface) {

    fun onMediaButtonEvent(mediaButtonIntent: Intent): Boolean {
        var processed = false

        val event: KeyEvent? = mediaButtonIntent.extras?.get(Intent.EXTRA_KEY_EVENT) as? KeyEvent
        // Key-up events, other key codes and intents without a KeyEvent return false, so the
        // caller can handle them elsewhere.
        if (event != null && event.action == KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                    playerInterface.pause()
                    processed = true
                }
                KeyEvent.KEYCODE_MEDIA_PLAY -> {
                    playerInterface.play()
                    processed = true
                }
                KeyEvent.KEYCODE_MEDIA_NEXT -> {
                    playerInterface.skipNext()
                    processed = true
                }
                KeyEvent.KEYCODE_MEDIA_PREVIOUS -> {
                    playerInterface.skipPrevious()
                    processed = true
                }
            }
        }

        return processed
    }
}
