/*
 * Wraps one ExoPlayer and an optional cast manager behind a single control surface. loadVideo
 * resets the per-video state, resolves the stream URI on the io scheduler and hands it to prepare,
 * which builds the ExoPlayer on first use and attaches the subtitles. While a cast session is
 * connected, transport calls and position getters go to the CastManager instead of ExoPlayer.
 * exoListener turns ExoPlayer callbacks into VimeoVideoPlayerListener events and analytics maps,
 * and a main-looper runnable reports progress every second while playing. Speed, looping and scale
 * type are kept in fields, so a player or view created later picks them up.
 */
package com.valrebex.player.core

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.Tracks
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride
import com.google.android.exoplayer2.ui.CustomPlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.util.MimeTypes
import com.valrebex.player.chromecast.CastManager
import com.valrebex.player.chromecast.SimpleCastManagerListener
import com.valrebex.player.mux.MuxPlayerData
import com.valrebex.player.offline.DownloadUtil
import com.valrebex.player.ott.models.video.Duration
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.CopyOnWriteArraySet

/** Plays a [PlaybackInfo]'s stream on ExoPlayer, or on the cast device while casting, and reports to its listeners. */
class VimeoVideoPlayer(val context: Context) {
    /**
     * A copy-on-write set lets a listener be added or removed while an event is being dispatched,
     * and adding the same listener twice has no effect.
     */
    private val listeners = CopyOnWriteArraySet<VimeoVideoPlayerListener>()
    private val adListeners = CopyOnWriteArraySet<VimeoVideoPlayerAdListener>()
    /**
     * Progress ticks are posted to the main looper, which is also where the stream result is
     * observed.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var parentView: ViewGroup? = null
    private var playerView: CustomPlayerView? = null
    private var exoPlayer: ExoPlayer? = null
    private var streamRequest: Disposable? = null
    private var shouldLoop = false
    /**
     * This keeps a play or startPlayback request made before the stream URI arrives, so that
     * prepare can apply it to playWhenReady.
     */
    private var playRequested = false
    /**
     * Separates the first play of each video (firstplay analytics and onVideoPlayerStarted) from
     * later resumes; loadVideo resets it.
     */
    private var hasStarted = false
    private var isLoaded = false
    /**
     * Makes onTracksChanged apply the text selection and notify listeners only once per loaded
     * video.
     */
    private var tracksLoaded = false
    /**
     * Pairs each buffering start with exactly one finished-buffering event.
     */
    private var isBuffering = false
    /**
     * The last requested speed, used by a player that prepare creates later.
     */
    private var speed = 1f

    var playbackInfo: PlaybackInfo? = null
        private set
    val textTracks: List<TextTrack>?
        get() = playbackInfo?.textTracks
    val isDisplayingAd: Boolean
        get() = exoPlayer?.isPlayingAd == true
    var customAdControlsContainer: FrameLayout? = null
    var muxPlayerData: MuxPlayerData? = null
    var vimeoAnalyticsListener: VimeoAnalyticsListener? = null
    var platformId: Int? = null
    var sessionId: String? = null
    var shouldSendOttAnalytics = true
    var fullscreenBehavior: FullscreenBehavior? = null

    /**
     * Moves castListener from the old manager to the new one, so only the current manager drives
     * castStateChanged.
     */
    var castManager: CastManager? = null
        set(value) {
            field?.removeCastManagerListener(castListener)
            field = value
            value?.addCastManagerListener(castListener)
        }

    var scaleType = ScaleType.FIT_CENTER
        set(value) {
            field = value
            playerView?.resizeMode = value.resizeMode
        }

    /**
     * Every assignment reapplies the selection, forwards it to a connected cast device and
     * notifies listeners, even when the value is unchanged. A null id, or an id with no matching
     * text group, disables text.
     */
    var selectedTextTrackId: String? = null
        set(value) {
            field = value
            applyTextTrack()
            connectedCastManager?.setSelectedTextTrackId(value)
            listeners.forEach { it.onSubtitleTrackChanged(value) }
        }

    /**
     * Reads ExoPlayer's actual speed once a player exists, and otherwise the stored value.
     */
    var playbackSpeed: Float
        get() = exoPlayer?.playbackParameters?.speed ?: speed
        set(value) {
            speed = value
            exoPlayer?.setPlaybackSpeed(value)
            connectedCastManager?.setPlaybackSpeed(value.toDouble())
        }

    val isLive: Boolean
        get() = playbackInfo?.isLive == true
    val isPlaying: Boolean
        get() = connectedCastManager?.isPlayingCache ?: (exoPlayer?.isPlaying == true)
    /**
     * The cast manager's cached state wins while it is connected. Locally, paused means
     * playWhenReady is false while the player is READY, so an idle or buffering player is neither
     * playing nor paused.
     */
    val isPaused: Boolean
        get() = connectedCastManager?.isPausedCache
            ?: exoPlayer?.let { !it.playWhenReady && it.playbackState == Player.STATE_READY } ?: false
    val currentTimecode: Long
        get() = connectedCastManager?.getCurrentPosition() ?: exoPlayer?.currentPosition ?: 0L
    val bufferedPosition: Long
        get() = exoPlayer?.bufferedPosition ?: 0L
    /**
     * Falls back from the cast device, to ExoPlayer's duration in milliseconds divided by 1000
     * (125500 gives 125), to the playback info's duration, and then to UNKNOWN. C.TIME_UNSET,
     * which ExoPlayer reports before the duration is known, skips the ExoPlayer step.
     */
    val videoDuration: Duration
        get() = connectedCastManager?.getVideoDuration()
            ?: exoPlayer?.duration?.takeIf { it != C.TIME_UNSET }?.let { Duration(it / 1000) }
            ?: playbackInfo?.videoDuration ?: Duration.UNKNOWN

    /** Position in the live stream since its start. */
    val liveElapsedTime: Long
        get() = exoPlayer?.takeUnless { it.currentTimeline.isEmpty }?.let {
            // Adds the window's offset within its first period to the position inside the window,
            // so the value counts from the period start and not from the current live window. With
            // no player or an empty timeline it falls back to currentTimecode.
            it.currentTimeline.getWindow(it.currentMediaItemIndex, Timeline.Window()).positionInFirstPeriodMs + it.currentPosition
        } ?: currentTimecode

    /**
     * A cast manager that is not connected leaves control with ExoPlayer.
     */
    private val connectedCastManager: CastManager?
        get() = castManager?.takeIf { it.isConnected }

    private val castListener = object : SimpleCastManagerListener {
        override fun onSessionStarted() = castStateChanged(true)
        override fun onSessionResumed() = castStateChanged(true)
        override fun onSessionEnded() = castStateChanged(false)
    }

    /**
     * Reposts itself after each run. onIsPlayingChanged removes it before posting, so at most one
     * chain is scheduled.
     */
    private val progressUpdate: Runnable = object : Runnable {
        override fun run() {
            listeners.forEach { it.onVideoPlayerProgress(currentTimecode) }
            handler.postDelayed(this, PROGRESS_INTERVAL_MS)
        }
    }

    private val exoListener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            when (playbackState) {
                Player.STATE_BUFFERING -> {
                    isBuffering = true
                    listeners.forEach { it.onVideoPlayerStartedBuffering() }
                }
                Player.STATE_READY -> {
                    // onVideoLoaded fires only on the first READY after each loadVideo.
                    if (!isLoaded) {
                        isLoaded = true
                        listeners.forEach { it.onVideoLoaded() }
                    }
                    if (isBuffering) {
                        isBuffering = false
                        listeners.forEach { it.onVideoPlayerFinishedBuffering(bufferedPosition) }
                    }
                }
                Player.STATE_ENDED -> {
                    sendAnalyticsEvent("finished")
                    listeners.forEach { it.onVideoPlayerFinished() }
                }
            }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            // Removing first keeps a single progress chain, and leaves ticks stopped whenever
            // playback is not running.
            handler.removeCallbacks(progressUpdate)
            when {
                isPlaying && !hasStarted -> {
                    hasStarted = true
                    sendAnalyticsEvent("firstplay")
                    listeners.forEach { it.onVideoPlayerStarted() }
                }
                isPlaying -> listeners.forEach { it.onVideoPlayerResumed() }
                // Not playing while playWhenReady is still true means buffering or ending and not
                // a pause, so no pause event is sent.
                exoPlayer?.playWhenReady == false -> {
                    sendAnalyticsEvent("pause")
                    listeners.forEach { it.onVideoPlayerPaused() }
                }
            }
            if (isPlaying) handler.postDelayed(progressUpdate, PROGRESS_INTERVAL_MS)
        }

        override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
            // Only seeks are reported; other discontinuities, such as automatic transitions, are
            // ignored.
            if (reason == Player.DISCONTINUITY_REASON_SEEK) listeners.forEach { it.onVideoPlayerSeeked(newPosition.positionMs) }
        }

        override fun onTracksChanged(tracks: Tracks) {
            // Skips empty track lists; the first non-empty one is when the text groups can be
            // matched.
            if (tracksLoaded || tracks.isEmpty) return
            tracksLoaded = true
            applyTextTrack()
            listeners.forEach { it.onTracksLoaded() }
        }

        override fun onPlayerError(error: PlaybackException) = notifyError(error)
    }

    fun addVideoPlayerListener(listener: VimeoVideoPlayerListener) = listeners.add(listener)

    fun removeVideoPlayerListener(listener: VimeoVideoPlayerListener) = listeners.remove(listener)

    fun addVideoPlayerAdListener(listener: VimeoVideoPlayerAdListener) = adListeners.add(listener)

    fun removeVideoPlayerAdListener(listener: VimeoVideoPlayerAdListener) = adListeners.remove(listener)

    fun getParentView(): ViewGroup? = parentView

    /** Shows the video in [parent], moving the video view out of its previous parent. */
    fun setParentView(parent: ViewGroup?) {
        // The view is detached first so it never has two parents; a null parent only detaches it.
        playerView?.let { (it.parent as? ViewGroup)?.removeView(it) }
        parentView = parent ?: return
        // The view is created once, for the first non-null parent, and reused after that. It takes
        // the current scale type and player, and the player may still be null until prepare sets
        // it.
        val view = playerView ?: CustomPlayerView(parent.context).also {
            it.resizeMode = scaleType.resizeMode
            it.player = exoPlayer
            playerView = it
        }
        // Index 0 places the video beneath any views already in the parent.
        parent.addView(view, 0, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    /** Fetches the stream of [playbackInfo] from the site API (or takes its local URI) and prepares it. */
    fun loadVideo(playbackInfo: PlaybackInfo) {
        // Disposing the earlier request keeps a late stream result for the previous video from
        // being prepared.
        streamRequest?.dispose()
        exoPlayer?.clearMediaItems()
        this.playbackInfo = playbackInfo
        playRequested = false
        hasStarted = false
        isLoaded = false
        tracksLoaded = false
        listeners.forEach { it.onLoadingVideo() }
        // While casting, the cast device loads the video and ExoPlayer gets no media.
        connectedCastManager?.let {
            it.loadVideo(playbackInfo)
            return
        }
        // hlsUri is used when present. Otherwise requireNotNull throws when streamProvider is
        // null, and that error reaches listeners through notifyError.
        streamRequest = Single.fromCallable { playbackInfo.hlsUri ?: Uri.parse(requireNotNull(playbackInfo.streamProvider).stream.url) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ prepare(it, playbackInfo) }, { notifyError(it) })
    }

    private fun prepare(uri: Uri, info: PlaybackInfo) {
        // The ExoPlayer is built on the first prepare and kept for later videos. It reads through
        // the download cache once DownloadUtil has an instance, and otherwise uses
        // DefaultDataSource.
        val player = exoPlayer ?: ExoPlayer.Builder(context)
            .setMediaSourceFactory(DefaultMediaSourceFactory(DownloadUtil.instance?.cacheDataSourceFactory ?: DefaultDataSource.Factory(context)))
            .build()
            .also {
                it.addListener(exoListener)
                playerView?.player = it
                exoPlayer = it
            }
        // Each track becomes a side-loaded subtitle whose id is the TextTrack id, which
        // applyTextTrack later compares with the format id; a null mime type defaults to VTT.
        val subtitles = info.textTracks.map { track ->
            MediaItem.SubtitleConfiguration.Builder(Uri.parse(track.remoteUrl))
                .setId(track.id)
                .setLabel(track.label)
                .setLanguage(track.languageCode)
                .setMimeType(track.sampleMimeType ?: MimeTypes.TEXT_VTT)
                .build()
        }
        // The second argument is the start position in milliseconds.
        player.setMediaItem(MediaItem.Builder().setUri(uri).setSubtitleConfigurations(subtitles).build(), info.initialTime)
        // Stored settings are reapplied here because the player may have just been created.
        player.repeatMode = if (shouldLoop) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
        player.setPlaybackSpeed(speed)
        player.playWhenReady = playRequested
        player.prepare()
    }

    /** Plays the loaded video as soon as it is ready. */
    fun startPlayback() {
        // Unlike play, this never goes to the cast manager. It only records the request and sets
        // ExoPlayer's playWhenReady.
        playRequested = true
        exoPlayer?.playWhenReady = true
    }

    fun play() {
        playRequested = true
        connectedCastManager?.play() ?: exoPlayer?.play()
    }

    fun pause() {
        playRequested = false
        connectedCastManager?.pause() ?: exoPlayer?.pause()
    }

    fun stop() {
        connectedCastManager?.stop() ?: exoPlayer?.stop()
    }

    fun seekToTime(timecode: Long) {
        connectedCastManager?.seekTo(timecode) ?: exoPlayer?.seekTo(timecode)
    }

    fun seekToDefaultPosition() {
        connectedCastManager?.seekToDefaultPosition() ?: exoPlayer?.seekToDefaultPosition()
    }

    fun setShouldLoop(loop: Boolean) {
        shouldLoop = loop
        exoPlayer?.repeatMode = if (loop) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
    }

    fun isCasting(): Boolean = connectedCastManager != null

    fun changeVideoQuality(maxVideoHeight: Int, maxBitrate: Int) {
        val player = exoPlayer ?: return
        // Width is left unbounded, so only height and bitrate limit the adaptive selection. Before
        // a player exists the call does nothing.
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setMaxVideoSize(Int.MAX_VALUE, maxVideoHeight)
            .setMaxVideoBitrate(maxBitrate)
            .build()
    }

    fun enterFullscreen() {
        fullscreenBehavior?.enterFullscreen()
        listeners.forEach { it.onFullscreenStateChanged(true) }
    }

    fun exitFullscreen() {
        fullscreenBehavior?.exitFullscreen()
        listeners.forEach { it.onFullscreenStateChanged(false) }
    }

    fun toggleScaleType() {
        scaleType = if (scaleType == ScaleType.FIT_CENTER) ScaleType.CENTER_CROP else ScaleType.FIT_CENTER
    }

    /** Releases the ExoPlayer and forgets the video; the video view stays in its parent for the next one. */
    fun removeVideoPlayer() {
        // Disposing and removing callbacks first keeps a pending stream result or progress tick
        // from reaching the released player. The next prepare builds a new ExoPlayer.
        streamRequest?.dispose()
        handler.removeCallbacks(progressUpdate)
        exoPlayer?.release()
        exoPlayer = null
        playerView?.player = null
        playbackInfo = null
    }

    private fun applyTextTrack() {
        val player = exoPlayer ?: return
        // Picks the first text group whose first format id equals selectedTextTrackId.
        val group = player.currentTracks.groups.firstOrNull {
            it.type == C.TRACK_TYPE_TEXT && it.getTrackFormat(0).id == selectedTextTrackId
        }
        // Clears earlier text overrides. It then disables text when nothing matched, or forces
        // track 0 of the matched group.
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_TEXT)
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, group == null)
            .apply { group?.let { addOverride(TrackSelectionOverride(it.mediaTrackGroup, 0)) } }
            .build()
    }

    private fun castStateChanged(isCasting: Boolean) {
        if (isCasting) {
            // Local playback pauses, and the same video is loaded on the cast device from the
            // local position, or from 0 without a player.
            exoPlayer?.pause()
            playbackInfo?.let { castManager?.loadVideo(PlaybackInfo.Builder(it).setInitialTime(exoPlayer?.currentPosition ?: 0L).build()) }
        }
        listeners.forEach { it.onCastStateChanged(isCasting) }
    }

    private fun notifyError(error: Throwable) {
        // Throwables that are not Exceptions are wrapped, so listeners always receive an
        // Exception.
        val exception = error as? Exception ?: Exception(error)
        listeners.forEach { it.onVideoPlayerError(exception) }
    }

    private fun sendAnalyticsEvent(name: String) {
        val listener = vimeoAnalyticsListener ?: return
        val info = playbackInfo ?: return
        // keyed by the fields of the app's video event (AnalyticsEvent.fromMap)
        val event = mutableMapOf<String, Any>("type" to "video", "name" to name, "videoId" to info.videoId, "timecode" to currentTimecode / 1000)
        platformId?.let { event["platformId"] = it }
        sessionId?.let { event["sessionId"] = it }
        // Only non-null Mux attributes are copied, because the map holds non-null values.
        muxPlayerData?.run {
            mapOf(
                "player_name" to playerName, "player_version" to playerVersion, "sub_property_id" to subPropertyId,
                "viewer_user_id" to viewerUserId, "video_content_type" to videoContentType, "video_series" to videoSeries
            ).forEach { (key, value) -> value?.let { event[key] = it } }
        }
        listener.onEventDeliverySuccess(event)
    }

    companion object {
        private const val PROGRESS_INTERVAL_MS = 1000L
    }
}
