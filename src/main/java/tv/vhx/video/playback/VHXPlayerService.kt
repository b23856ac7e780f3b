/*
 * Owns a media session: it activates the session at construction, routes its media button events
 * to the registered handlers, and ends it on release. It also holds the cast playlist and the
 * Reason errors, whose companion turns a refused HTTP stream request into a reason or null.
 */
package tv.vhx.video.playback

import android.content.Intent
import android.support.v4.media.session.MediaSessionCompat
import com.google.gson.Gson
import com.valrebex.player.ott.models.video.OttVideo
import retrofit2.HttpException
import tv.vhx.api.response.ErrorResponse

/** The app's playback; [Reason] tells why a video cannot be played. Media buttons (bluetooth) reach the registered handlers through its [mediaSession]. */
class VHXPlayerService(private val mediaSession: MediaSessionCompat) {

    /** The videos that follow on the cast device. */
    val castPlaylist = mutableListOf<OttVideo>()

    /**
     * A set, so registering the same handler twice keeps only one entry.
     */
    private val mediaSessionHandlers = mutableSetOf<PlayerMediaSessionHandler>()

    init {
        // any stops at the first handler that returns true, so later handlers never see a handled
        // event; with no handlers registered, the event is reported as unhandled.
        mediaSession.setCallback(object : MediaSessionCompat.Callback() {
            override fun onMediaButtonEvent(mediaButtonEvent: Intent): Boolean =
                mediaSessionHandlers.any { it.onMediaButtonEvent(mediaButtonEvent) }
        })
        // The session receives media buttons only while it is active.
        mediaSession.isActive = true
    }

    fun registerBluetoothMediaSessionHandler(handler: PlayerMediaSessionHandler) {
        mediaSessionHandlers += handler
    }

    fun unregisterBluetoothMediaSessionHandler(handler: PlayerMediaSessionHandler) {
        mediaSessionHandlers -= handler
    }

    /**
     * Registered handlers stay in the set after release.
     */
    fun release() = mediaSession.release()

    sealed class Reason(message: String? = null) : Exception(message) {
        class ConcurrentLimitExceeded(val errorResponse: ErrorResponse) : Reason()
        object Unauthorized : Reason()
        object VideoNotFound : Reason()
        object FileNotFound : Reason()
        object GeoBlocked : Reason()
        object UnsupportedDrmLicense : Reason()
        object OfflinePlaybackUnavailable : Reason()
        object Unknown : Reason()

        companion object {
            /** The reason of a refused stream request: a device limit, no access or no such video. */
            fun fromHttpExceptionOrNull(exception: HttpException): Reason? {
                // A missing body, a failed read or malformed JSON all yield null instead of
                // throwing.
                val errorResponse = runCatching {
                    Gson().fromJson(exception.response()?.errorBody()?.string(), ErrorResponse::class.java)
                }.getOrNull()
                // A limit in the error details wins over the status code: a 403 carrying a limit
                // becomes ConcurrentLimitExceeded, not Unauthorized, and any other status, such as
                // 500, gives null.
                return when {
                    errorResponse?.details?.limit != null -> ConcurrentLimitExceeded(errorResponse)
                    exception.code() == 401 || exception.code() == 403 -> Unauthorized
                    exception.code() == 404 -> VideoNotFound
                    else -> null
                }
            }
        }
    }
}
