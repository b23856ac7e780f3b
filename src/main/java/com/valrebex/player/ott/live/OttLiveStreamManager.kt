/*
 * Drives live playback from two inputs: live statuses, first from loadOttLiveVideo and then polled
 * every ten seconds on the main thread, and the player events it receives as a listener. Playback
 * loads only on STARTED, and only once until an error clears isLoaded, so a later STARTED poll
 * retries. ENDED stops polling and unregisters; in any other case destroy must be called to stop
 * the poll.
 */
package com.valrebex.player.ott.live

import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.core.SimpleVimeoVideoPlayerListener
import com.valrebex.player.core.VimeoVideoPlayer
import com.valrebex.player.ott.api.OttClient
import com.valrebex.player.ott.models.video.LiveStatus
import com.valrebex.player.ott.models.video.OttVideo
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.net.HttpURLConnection
import java.util.concurrent.TimeUnit
import retrofit2.HttpException

/** Polls the live status of [video] and plays it on [player] while it is live, reporting to [eventHandler]. */
class OttLiveStreamManager(
    private val video: OttVideo,
    private val playbackInfoProvider: () -> PlaybackInfo,
    private val player: VimeoVideoPlayer,
    private val eventHandler: (LiveEvent) -> Unit
) : SimpleVimeoVideoPlayerListener {

    sealed class LiveEvent {
        object NotStarted : LiveEvent()
        object Ready : LiveEvent()
        object Disconnected : LiveEvent()
        object Ended : LiveEvent()
        class NoFileFound(val error: Exception) : LiveEvent()
        class PlaybackError(val liveStatus: LiveStatus?, val error: Exception) : LiveEvent()
    }

    private var liveStatus: LiveStatus? = null
    private var isLoaded = false

    /**
     * Polling starts at construction. Failed requests are dropped by onErrorComplete, so a network
     * error neither ends the poll nor reaches eventHandler.
     */
    private val polling = Observable.interval(POLL_INTERVAL_SECONDS, TimeUnit.SECONDS)
        .flatMapMaybe { OttClient.instance.getLiveStatus(video.id).toMaybe().onErrorComplete() }
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe { loadLiveStatus(it) }

    fun loadLiveStatus(status: LiveStatus) {
        liveStatus = status
        when (status) {
            LiveStatus.STARTED -> if (!isLoaded) {
                isLoaded = true
                // The playback info is built here, so the builder changes made by the caller
                // apply.
                player.loadVideo(playbackInfoProvider())
                player.startPlayback()
            }
            LiveStatus.DISCONNECTED -> eventHandler(LiveEvent.Disconnected)
            LiveStatus.ENDED -> {
                destroy()
                eventHandler(LiveEvent.Ended)
            }
            else -> eventHandler(LiveEvent.NotStarted)
        }
    }

    override fun onVideoPlayerStarted() = eventHandler(LiveEvent.Ready)

    override fun onVideoPlayerError(exception: Exception) {
        isLoaded = false
        // An HTTP 404 becomes NoFileFound; any other error is reported with the last known status.
        val notFound = (exception as? HttpException)?.code() == HttpURLConnection.HTTP_NOT_FOUND
        eventHandler(if (notFound) LiveEvent.NoFileFound(exception) else LiveEvent.PlaybackError(liveStatus, exception))
    }

    fun destroy() {
        polling.dispose()
        player.removeVideoPlayerListener(this)
    }

    companion object {
        private const val POLL_INTERVAL_SECONDS = 10L
    }
}
