/*
 * Requests full audio focus for movie media through the compat API, building one request lazily
 * and reusing it on every call.
 */
package tv.vhx.video.playback

import android.content.Context
import android.media.AudioManager
import androidx.media.AudioAttributesCompat
import androidx.media.AudioFocusRequestCompat
import androidx.media.AudioManagerCompat
import tv.vhx.VHXApplication

/** Takes the audio focus for video playback, so that other apps pause or lower their sound. */
object AudioFocusHandler {
    private val focusRequest by lazy {
        // The focus-change listener is empty, so losing focus does nothing through this request.
        AudioFocusRequestCompat.Builder(AudioManagerCompat.AUDIOFOCUS_GAIN)
            .setAudioAttributes(
                AudioAttributesCompat.Builder()
                    .setUsage(AudioAttributesCompat.USAGE_MEDIA)
                    .setContentType(AudioAttributesCompat.CONTENT_TYPE_MOVIE)
                    .build()
            )
            .setOnAudioFocusChangeListener { }
            .build()
    }

    fun requestAudioFocus(): Int {
        val audioManager = VHXApplication.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Returns the AudioManager result code, such as AUDIOFOCUS_REQUEST_GRANTED, for the caller
        // to check.
        return AudioManagerCompat.requestAudioFocus(audioManager, focusRequest)
    }
}
