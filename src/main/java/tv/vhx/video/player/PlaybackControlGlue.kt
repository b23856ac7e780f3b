/*
 * Connects a player adapter to a shared player-view state flow, turning player, ad, live-stream
 * and control events into state changes or outward actions. Most events go through
 * updatePlayerViewState, which reads the current state, applies an update function, then forces
 * the HUD and the continuous popup off in picture-in-picture. User input arrives through
 * ControlsListener, which either drives the adapter directly or emits an Action through
 * actionCallback for the host to handle. The init block seeds the state from the adapter's play or
 * pause status and installs the live-event handler, and release removes the player, handler,
 * callback and media-route registration. Cast-route availability is tracked through a MediaRouter
 * callback and decides whether the cast action is offered.
 */
package tv.vhx.video.player

import android.media.MediaCodec
import android.widget.FrameLayout
import androidx.mediarouter.app.MediaRouteButton
import androidx.mediarouter.media.MediaRouter
import com.valrebex.player.chromecast.CastManager
import com.valrebex.player.controls.VimeoPlayerControlsConfig
import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.core.TextTrack
import com.valrebex.player.core.VimeoVideoPlayerAdListener
import com.valrebex.player.core.VimeoVideoPlayerListener
import com.valrebex.player.ott.live.OttLiveStreamManager
import com.valrebex.player.ott.models.video.Duration
import com.valrebex.player.ott.models.video.LiveStatus
import com.valrebex.player.ott.models.video.OttVideo
import java.util.Formatter
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.models.video.StreamQuality
import tv.vhx.util.DateUtils
import tv.vhx.video.VideoErrorView
import tv.vhx.video.player.PlaybackControlGlue.Action.AdTapped
import tv.vhx.video.player.PlaybackControlGlue.Action.FullScreen
import tv.vhx.video.player.PlaybackControlGlue.Action.PlaybackSettings
import tv.vhx.video.player.PlaybackControlGlue.Action.RestartPlayback
import tv.vhx.video.player.PlaybackControlGlue.Action.SkipNext
import tv.vhx.video.player.PlaybackControlGlue.Action.SkipPrevious
import tv.vhx.video.player.PlaybackControlGlue.Action.StartPlayback
import tv.vhx.video.player.PlaybackControlGlue.Action.Subtitle
import tv.vhx.video.player.PlayerView.PlaybackState.ENDED
import tv.vhx.video.player.PlayerView.PlaybackState.PAUSED
import tv.vhx.video.player.PlayerView.PlaybackState.PLAYING
import tv.vhx.video.player.PlayerView.PlaybackState.READY
import tv.vhx.video.player.PlayerView.State

/**
 * onCryptoException receives MediaCodec crypto failures from non-live playback in place of the
 * generic error state.
 */
internal class PlaybackControlGlue(
    val playerAdapter: PlayerAdapter,
    private val mutablePlayerViewState: MutableStateFlow<PlayerView.State>,
    private val mediaInfoProvider: MediaInfoProvider,
    private val onCryptoException: (e: MediaCodec.CryptoException) -> Unit,
) {

    /**
     * Shared buffer for timeFormatter; stringForTime clears it before each format so one Formatter
     * is reused for every label.
     */
    private val timeFormat: StringBuilder = StringBuilder()
    private val timeFormatter = Formatter(timeFormat, Locale.getDefault())

    /**
     * Null when the application has no cast manager, in which case adding and removing the route
     * callback do nothing.
     */
    private val mediaRouteCallback = VHXApplication.castManager?.let { MediaRouterCallback(it) }

    /**
     * Receives the actions the glue does not carry out itself (skip, fullscreen, subtitles,
     * settings, start or restart); it is set to null on release.
     */
    var actionCallback: ((action: Action) -> Unit)? = null
    /**
     * Assigned in init from preferences, then replaced by copies in notifyMetadataLoaded and
     * setLoopVideo.
     */
    var controlsConfig: VimeoPlayerControlsConfig
    /**
     * Next video for the continuous popup: set by notifyPlaylistLoaded, its remaining time
     * refreshed by isContinuousPopupVisible, cleared on dismiss or clearContinuousPopupInfo. While
     * non-null and enabled, finishing a video auto-advances.
     */
    var continuousPopupInfo: ContinuousPopupInfo? = null
    /**
     * Written from the media route callbacks and addMediaRouteCallback; read only when
     * availableActions is computed.
     */
    private var isThereRouteAvailable: Boolean = false

    var isInPictureInPictureMode: Boolean = false
        private set
    /**
     * True between onSeeking and onFinishSeeking; progress callbacks are ignored meanwhile so the
     * playing position does not overwrite the user's drag.
     */
    var isSeeking: Boolean = false
        private set

    val playerEventListener = object : VimeoVideoPlayerListener {
        override fun onLoadingVideo() {
            updatePlayerViewState { currentState: State ->
                loadingVideoUpdate.invoke(currentState)
            }
        }

        override fun onVideoLoaded() {
            updatePlayerViewState { currentState: State ->
                videoLoadedUpdate(currentState)
            }
        }

        override fun onVideoPlayerStartedBuffering() {
            updatePlayerViewState { currentState: State ->
                videoStartedBufferingUpdate.invoke(currentState)
            }
        }

        override fun onVideoPlayerFinishedBuffering(bufferedPosition: Long) {
            updatePlayerViewState { currentState: State ->
                videoFinishedBufferingUpdate(currentState, bufferedPosition)
            }
        }

        override fun onVideoPlayerStarted() {
            updatePlayerViewState { currentState: State ->
                videoStartedUpdate(currentState)
            }
        }

        override fun onVideoPlayerPaused() {
            updatePlayerViewState { currentState: State ->
                videoPausedUpdate.invoke(currentState)
            }
        }

        override fun onVideoPlayerResumed() {
            updatePlayerViewState { currentState: State ->
                videoResumedUpdate(currentState)
            }
        }

        // Live streams ignore this event; their end comes from the live-event handler. With the
        // popup enabled, popup info loaded and a next item, finishing takes the same path as the
        // skip-next button; otherwise the state moves to finished.
        override fun onVideoPlayerFinished() {
            if (playerAdapter.isLive()) return
            if (controlsConfig.continuousPopupEnabled && continuousPopupInfo != null && mediaInfoProvider.hasNextMedia()) {
                controlsListener.onSkipNextPressed()
            } else {
                updatePlayerViewState { currentState: State ->
                    videoFinishedUpdate(currentState)
                }
            }
        }

        // The error is logged before the live check, so live errors are counted but their state is
        // left to the live-event handler. A crypto cause goes to onCryptoException instead of the
        // error view.
        override fun onVideoPlayerError(exception: Exception) {
            AnalyticsClient.logPlaybackError()
            if (playerAdapter.isLive()) return
            if (exception?.cause is MediaCodec.CryptoException) {
                onCryptoException.invoke(exception.cause as MediaCodec.CryptoException)
            } else {
                updatePlayerViewState { currentState: State ->
                    videoErrorUpdate(exception, currentState)
                }
            }
        }

        override fun onVideoPlayerProgress(currentTimecode: Long) {
            if (isSeeking) return
            updatePlayerViewState { currentState: State ->
                videoProgressUpdate(currentState, currentTimecode)
            }
        }

        override fun onVideoPlayerSeeked(newTimecode: Long) {
            updatePlayerViewState { currentState: State ->
                videoSeekedUpdate(newTimecode, currentState)
            }
        }

        override fun onCastStateChanged(isCasting: Boolean) {
            updatePlayerViewState { currentState: State ->
                castStateChangedUpdate(isCasting, currentState)
            }
        }

        override fun onSubtitleTrackChanged(currentSubtitleTrackId: String?) {
            updatePlayerViewState { currentState: State ->
                subtitleTrackChangedUpdate(currentState, currentSubtitleTrackId)
            }
        }

        override fun onTracksLoaded() {
            updatePlayerViewState { currentState: State ->
                tracksLoadedUpdate(currentState)
            }
        }

        // Fullscreen state is pushed in through notifyFullscreenStateChanged instead of from this
        // callback.
        override fun onFullscreenStateChanged(isFullscreen: Boolean) = Unit
    }

    val playerAdEventListener = object : VimeoVideoPlayerAdListener {

        override fun onVideoPlayerAdStarted() {
            updatePlayerViewState { currentState: State ->
                adStartedUpdate(currentState)
            }
        }

        override fun onVideoPlayerAdFinished() {
            updatePlayerViewState { currentState: State ->
                adFinishedUpdate(currentState)
            }
        }

        override fun onVideoPlayerAdError(exception: Exception?) {
            updatePlayerViewState { currentState: State ->
                adErrorUpdate(currentState)
            }
        }

        override fun onVideoPlayerAdSkipped() {
            updatePlayerViewState { currentState: State ->
                adSkippedUpdate(currentState)
            }
        }

        override fun onVideoPlayerAdTapped() {
            actionCallback?.invoke(AdTapped)
        }

        // Clicking an ad only pauses playback, while a tap is forwarded to the host as AdTapped.
        override fun onVideoPlayerAdClicked() {
            playerAdapter.pause()
        }
    }

    /**
     * Installed on the adapter in init and swapped for a no-op in release, so live events stop
     * changing state after release.
     */
    private val liveEventHandler: (event: OttLiveStreamManager.LiveEvent) -> Unit = { event ->
        when (event) {
            is OttLiveStreamManager.LiveEvent.Ready -> {
                updatePlayerViewState { currentState: State ->
                    readyUpdate(currentState, event)
                }
            }
            is OttLiveStreamManager.LiveEvent.Disconnected -> {
                updatePlayerViewState {
                    disconnectedUpdate(it, event)
                }
            }
            is OttLiveStreamManager.LiveEvent.NotStarted -> {
                updatePlayerViewState { currentState: State ->
                    notStartedUpdate(currentState, event)
                }
            }
            is OttLiveStreamManager.LiveEvent.Ended -> {
                // The player is removed before the ended state is shown.
                playerAdapter.removeVideoPlayer()
                updatePlayerViewState { currentState: State ->
                    endedUpdate(currentState, event)
                }
            }
            is OttLiveStreamManager.LiveEvent.NoFileFound -> {
                updatePlayerViewState { currentState: State ->
                    noFileFoundUpdate(currentState)
                }
            }
            is OttLiveStreamManager.LiveEvent.PlaybackError -> {
                // Errors while the stream is STARTED or DISCONNECTED get the live-status error
                // state; any other status gets the generic playback error state.
                when (event.liveStatus) {
                    LiveStatus.STARTED,
                    LiveStatus.DISCONNECTED -> {
                        updatePlayerViewState { currentState: State ->
                            liveStatusErrorUpdate(event, currentState)
                        }
                    }
                    else -> {
                        updatePlayerViewState { currentState: State ->
                            playbackErrorUpdate(event, currentState)
                        }
                    }
                }
            }
            else -> Unit
        }
    }

    val controlsListener = ControlsListener()

    init {
        // Init runs after the property initializers above, so the listener lambdas that read
        // controlsConfig only run once it is assigned here.
        controlsConfig = VimeoPlayerControlsConfig(continuousPopupEnabled = isContinuousPopupEnabled())
        // A player that is neither playing nor paused starts as IDLE.
        val currentPbState: PlayerView.PlaybackState = when {
            playerAdapter.isPlaying() -> PlayerView.PlaybackState.PLAYING
            playerAdapter.isPaused() -> PlayerView.PlaybackState.PAUSED
            else -> PlayerView.PlaybackState.IDLE
        }

        updatePlayerViewState(initialStateUpdate(currentPbState, this))
        // Installed after the initial state so live events update an already-seeded state.
        playerAdapter.liveEventHandler = liveEventHandler
    }

    /**
     * Integer division drops milliseconds: a position of 90500 ms gives Duration(90).
     */
    internal val currentTimeDuration: Duration
        get() = Duration(playerAdapter.getCurrentPosition() / MILLIS)

    /**
     * Empty while no playback info exists or an ad is showing. Live streams show only the
     * adapter's position and ignore the argument. Otherwise the label is current time, the padded
     * separator, then total duration; at 65000 ms of a one-hour video both parts use hours, giving
     * 00:01:05 and 01:00:00.
     */
    internal fun getTimeLabel(currentTimecode: Long = playerAdapter.getCurrentPosition()): String =
        if (playerAdapter.getPlaybackInfo() == null || playerAdapter.isDisplayingAd()) "" else if (playerAdapter.isLive()) {
            stringForTime(playerAdapter.getCurrentPosition())
        } else {
            "${stringForTime(currentTimecode)}$timeSeparator${stringForTime(playerAdapter.getDuration().millis)}"
        }

    /**
     * Trailers never offer the FullScreen action.
     */
    private fun updateIfTrailer(actions: Set<PlayerAdapter.Action>, isTrailer: Boolean): Set<PlayerAdapter.Action> =
        if (isTrailer) actions - PlayerAdapter.Action.FullScreen else actions

    /**
     * Negative input is clamped to zero. 3725000 ms gives 3725 s, split into 1 h, 2 min, 5 s, so
     * "01:02:05". Hours are not wrapped, so 100 hours prints as "100:..". The hours field appears
     * whenever the position or the video's duration has hours, so both halves of a label share one
     * width.
     */
    private fun stringForTime(timeMs: Long): String {
        val totalSeconds = TimeUnit.MILLISECONDS.toSeconds(timeMs.coerceAtLeast(0L)).toInt()

        val seconds = totalSeconds % 60
        val minutes = TimeUnit.SECONDS.toMinutes(totalSeconds.toLong()).toInt() % 60
        val hours = TimeUnit.SECONDS.toHours(totalSeconds.toLong()).toInt()

        val durationHasHours = hours > 0 || playerAdapter.getDuration().hours > 0

        // Formatter appends to its buffer, so it is emptied before each format; the returned
        // String is a copy taken before the next reset.
        timeFormat.setLength(0)
        return if (durationHasHours) timeFormatter.format("%02d:%02d:%02d", hours, minutes, seconds).toString()
        else timeFormatter.format("%02d:%02d", minutes, seconds).toString()
    }

    // In picture-in-picture mode the HUD and the continuous popup are always hidden.
    private fun updatePlayerViewState(block: (State) -> State) {
        // The picture-in-picture override is applied after every update function, so none of them
        // can show the HUD or popup in that mode.
        val newState = block(mutablePlayerViewState.value)
        mutablePlayerViewState.value = newState.copy(
            showHUD = newState.showHUD && !isInPictureInPictureMode,
            continuousPopupInfo = if (!isInPictureInPictureMode) newState.continuousPopupInfo else null
        )
    }

    /**
     * The popup needs a logged-in user with continuous playback on and looping off.
     */
    private fun isContinuousPopupEnabled(): Boolean =
        VHXApplication.preferences.isLoggedIn && VHXApplication.preferences.continuousPlayback && !VHXApplication.preferences.loopVideos

    fun notifyPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        // The flag is set before the update so the override in updatePlayerViewState already uses
        // the new mode.
        this.isInPictureInPictureMode = isInPictureInPictureMode
        updatePlayerViewState { currentState -> updatePictureInPictureModeChanged(isInPictureInPictureMode)(currentState) }
    }

    /**
     * Has a side effect: refreshes the popup's remaining seconds. With a 600000 ms duration at
     * 585000 ms, remaining is 15 s, and the popup shows if 15 ≤
     * showContinuousPopupRemainingInterval. It returns false for live, ads, casting, unknown
     * duration or a zero position.
     */
    internal fun isContinuousPopupVisible(currentTimecode: Long): Boolean {
        val duration = playerAdapter.getDuration().millis
        return if (controlsConfig.continuousPopupEnabled && continuousPopupInfo != null && duration > 0L && currentTimecode > 0 && !playerAdapter.isLive() && !playerAdapter.isDisplayingAd() && !playerAdapter.isCasting()) {
            val remainingTime = (duration - currentTimecode) / MILLIS
            continuousPopupInfo = continuousPopupInfo?.copy(remainingTime = remainingTime.toInt())
            remainingTime <= controlsConfig.showContinuousPopupRemainingInterval
        } else {
            false
        }
    }

    val availableActions: Map<PlayerAdapter.Action, Boolean>
        get() {
            // Uses the position held in the view state, not a fresh adapter read.
            val currentTimeSeconds = mutablePlayerViewState.value.currentTime.seconds
            return updateIfTrailer(
                playerAdapter.getAvailableActions(),
                mediaInfoProvider.isTrailer(),
            ).filter { action ->
                // The cast action is only offered while a media route is available.
                (!(action == PlayerAdapter.Action.ChromeCast) || isThereRouteAvailable)
            }.associateWith { action ->
                when (action) {
                    // Rewind is enabled after 0 s. SkipPrevious is enabled with a previous item or
                    // from 10 s, matching skipPrevious restarting the video at that point.
                    // Subtitles need a selected track.
                    PlayerAdapter.Action.Rewind -> currentTimeSeconds > 0L
                    PlayerAdapter.Action.SkipNext -> mediaInfoProvider.hasNextMedia()
                    PlayerAdapter.Action.SkipPrevious -> mediaInfoProvider.hasPreviousMedia() || currentTimeSeconds >= 10L
                    PlayerAdapter.Action.Subtitles -> playerAdapter.getSelectedTextTrack() != null
                    else -> true
                }
            }
        }

    /**
     * Only the field is cleared; the view state is not touched here.
     */
    fun clearContinuousPopupInfo() {
        this.continuousPopupInfo = null
    }

    /**
     * Actions are rebuilt only while playing or paused so SkipNext can become enabled; other
     * states keep their actions for their own updates.
     */
    fun notifyPlaylistLoaded(nextVideo: OttVideo) {
        this.continuousPopupInfo = ContinuousPopupInfo(nextVideo)
        updatePlayerViewState { currentState ->
            if (currentState.playbackState == PLAYING || currentState.playbackState == PAUSED) {
                currentState.copy(actions = availableActions)
            } else {
                currentState
            }
        }
    }

    fun showControls() = updatePlayerViewState(showControlsUpdate)

    fun hideControls() = updatePlayerViewState(hideControlsUpdate)

    fun setupPlayerView(container: FrameLayout?) {
        playerAdapter.setupPlayerView(container)
    }

    fun setUpMediaRouteButton(mediaRouteButton: MediaRouteButton) {
        playerAdapter.setUpMediaRouteButton(mediaRouteButton)
    }

    fun onTextTrackSelected(textTrack: TextTrack?) {
        playerAdapter.selectTextTrack(textTrack)
    }

    fun startPlayback(video: OttVideo) {
        playerAdapter.startPlayback(video)
    }

    /**
     * Casting and the local player are torn down before the state switches to its changing-video
     * form.
     */
    fun onChangingVideo() {
        playerAdapter.stopCastAndResetCastPlaybackInfo()
        playerAdapter.removeVideoPlayer()
        updatePlayerViewState { state -> state.changingVideoUpdate() }
    }

    /**
     * No state is pushed; the new flag takes effect the next time availableActions is read.
     */
    fun notifyMediaRouteChange(isThereRouteAvailable: Boolean) {
        this.isThereRouteAvailable = isThereRouteAvailable
    }

    /**
     * Analytics get the video first. A PENDING video with a scheduled date gets the scheduled
     * text, a newline and the formatted date; any other video gets the no-date text. The config is
     * replaced before metadataLoadedUpdate runs with this glue.
     */
    fun notifyMetadataLoaded(video: OttVideo) {
        playerAdapter.setupAnalyticsData(video)
        controlsConfig = controlsConfig.copy(
            liveEventScheduledDateText = video.takeIf { it.liveStatus == LiveStatus.PENDING }?.scheduledAt?.let {
                (VHXApplication.context.getString(tv.vhx.R.string.video_player_live_event_scheduled_text) + "\n" + DateUtils.getFormattedDateTime(it, true))
            } ?: VHXApplication.context.getString(tv.vhx.R.string.video_player_live_event_scheduled_no_date_text),
            liveEventEndedText = VHXApplication.context.getString(tv.vhx.R.string.video_player_live_event_ended_text),
        )
        updatePlayerViewState(metadataLoadedUpdate(video, this))
    }

    /**
     * Repeating the same playback info while already READY is a no-op. Null info skips the adapter
     * but still moves the state on.
     */
    fun notifyPlaybackInfoLoaded(playbackInfo: PlaybackInfo?, willAutoPlay: Boolean) {
        if (playbackInfo != null) {
            if (playbackInfo != playerAdapter.getPlaybackInfo() ||
                (mutablePlayerViewState.value.playbackState != READY)
            ) {
                playerAdapter.setPlaybackInfo(playbackInfo)
            } else {
                return
            }
        }

        updatePlayerViewState { currentState ->
            val isCasting = playerAdapter.isCasting() && (playerAdapter.isPlaying() || playerAdapter.isPaused())
            // Active casting gets the full action set; autoplay gets none since playback starts by
            // itself; otherwise only PlayPause is enabled so the user can start.
            val actions = if (isCasting) {
                availableActions
            } else {
                if (willAutoPlay) {
                    emptyMap()
                } else {
                    mapOf<PlayerAdapter.Action, Boolean>(PlayerAdapter.Action.PlayPause to true)
                }
            }
            // While casting, the playback state is kept and time, duration and label come from the
            // adapter; otherwise the state becomes READY with an empty label. Loading ends either
            // way.
            currentState.copy(
                playbackState = if (isCasting) currentState.playbackState else READY,
                actions = actions,
                showSeekBar = isCasting && playerAdapter.isSeekEnabled(),
                currentTime = if (isCasting) currentTimeDuration else currentState.currentTime,
                videoDuration = if (isCasting) playerAdapter.getDuration() else currentState.videoDuration,
                timeLabel = if (isCasting) getTimeLabel() else "",
                isLoading = false,
            )
        }
    }

    fun stop(playbackState: PlayerView.PlaybackState) {
        updatePlayerViewState(stopUpdate(playbackState))
    }

    fun notifyFullscreenStateChanged(isFullscreen: Boolean) {
        playerAdapter.notifyFullscreenStateChanged(isFullscreen)
        // The adapter is told before the view state changes.
        updatePlayerViewState(fullscreenStateChangedUpdate(isFullscreen))
    }

    fun play(): Unit = playerAdapter.play()

    fun pause(): Unit = playerAdapter.pause()

    fun skipNext(): Unit {
        // The old video is torn down before the host is asked for the next one.
        onChangingVideo()
        actionCallback?.invoke(SkipNext)
    }

    fun skipPrevious() {
        // Under 10 s the previous video is requested; later the current one restarts. At 9500 ms
        // the host gets SkipPrevious; at 12000 ms the player seeks to 0.
        if (playerAdapter.getCurrentPosition() < 10000L) {
            onChangingVideo()
            actionCallback?.invoke(SkipPrevious)
        } else {
            playerAdapter.seekTo(0L)
        }
    }

    fun setLoopVideo(loop: Boolean) {
        playerAdapter.setLoopVideo(loop)
        // Looping disables the popup, so its enabled flag is recomputed from preferences.
        controlsConfig = controlsConfig.copy(continuousPopupEnabled = isContinuousPopupEnabled())
    }

    fun setPlaybackSpeed(speed: Float) {
        playerAdapter.setPlaybackSpeed(speed)
    }

    fun changeStreamQuality(streamQuality: StreamQuality) {
        playerAdapter.changeStreamQuality(streamQuality)
    }

    /**
     * Releases the player, detaches the live handler and view, drops the host callback and
     * unregisters the route callback.
     */
    fun release() {
        playerAdapter.removeVideoPlayer()
        playerAdapter.liveEventHandler = { }
        setupPlayerView(null)
        actionCallback = null
        removeMediaRouteCallback()
    }

    /**
     * Seeds the route flag with the current device availability before registering, so the cast
     * action is right before any route event. flag is passed to MediaRouter.addCallback as its
     * callback flags.
     */
    fun addMediaRouteCallback(flag: Int = 0) {
        VHXApplication.castManager?.let { castManager ->
            mediaRouteCallback?.let {
                val mediaRouter = MediaRouter.getInstance(VHXApplication.context)
                notifyMediaRouteChange(castManager.hasAvailableDevices())
                mediaRouter.addCallback(castManager.getMediaRouteSelector(), it, flag)
            }
        }
    }

    fun removeMediaRouteCallback() {
        mediaRouteCallback?.let {
            MediaRouter.getInstance(VHXApplication.context).removeCallback(it)
        }
    }

    fun showMessage(message: String) {
        updatePlayerViewState(showMessageUpdate(message))
    }

    inner class ControlsListener : PlayerControlsListener {
        override fun onPlayPausePressed() {
            // READY and ENDED both apply the play-pause update first; READY then asks the host to
            // start, ENDED to restart at 0 ms. Other states besides PLAYING and PAUSED ignore the
            // press.
            val playbackState = mutablePlayerViewState.value.playbackState
            when (playbackState) {
                READY,
                ENDED,
                -> {
                    updatePlayerViewState(playPausePressedUpdate)
                    if (playbackState == READY) actionCallback?.invoke(StartPlayback)
                    else actionCallback?.invoke(RestartPlayback(0L))
                }

                PLAYING -> pause()

                PAUSED -> play()
                else -> Unit
            }
        }

        override fun onForwardPressed() = playerAdapter.forward()

        override fun onBackwardPressed() = playerAdapter.rewind()

        override fun onSkipNextPressed() = skipNext()

        override fun onSkipPreviousPressed() = skipPrevious()

        /**
         * Tapping the popup is handled exactly like the skip-next button.
         */
        override fun onContinuousPopupPressed() = onSkipNextPressed()

        override fun onContinuousPopupDismissPressed() {
            continuousPopupInfo = null
            updatePlayerViewState(continuousPopupDismissedUpdate)
        }

        override fun onSubtitlePressed() {
            actionCallback?.invoke(Subtitle(playerAdapter.getSelectedTextTrack(), playerAdapter.getTextTracks()))
        }

        override fun onFullScreenPressed() {
            actionCallback?.invoke(FullScreen)
        }

        override fun onSeeking(progress: Int) {
            isSeeking = true
            // progress is in seconds, as onFinishSeeking shows by multiplying it by MILLIS.
            updatePlayerViewState(seekingUpdate(progress, this@PlaybackControlGlue))
        }

        override fun onFinishSeeking(progress: Int) {
            isSeeking = false
            // Seconds to milliseconds: progress 90 seeks to 90000 ms.
            val timecode = (progress * MILLIS).toLong()
            playerAdapter.seekTo(timecode)

            // Popup visibility is recomputed at the target position, since progress updates were
            // skipped while seeking.
            val isContinuousPopupVisible = isContinuousPopupVisible(timecode)
            updatePlayerViewState(finishSeekingUpdate(progress, this@PlaybackControlGlue, isContinuousPopupVisible))
        }

        override fun onErrorButtonPressed(errorType: VideoErrorView.ErrorType) {
            (if (playerAdapter.isPlaying()) playerAdapter else null)?.stopPlayback()
            updatePlayerViewState(errorButtonPressedUpdate)
            // A cast error disconnects the cast session; network, generic and timeout errors ask
            // the host to restart at the current position; other types only update the state.
            when (errorType) {
                VideoErrorView.ErrorType.CAST -> VHXApplication.castManager?.disconnect()
                VideoErrorView.ErrorType.NETWORK,
                VideoErrorView.ErrorType.GENERIC,
                VideoErrorView.ErrorType.TIMEOUT,
                -> actionCallback?.invoke(RestartPlayback(playerAdapter.getCurrentPosition()))
                else -> Unit
            }
        }

        override fun onPlaybackSettingsPressed() {
            actionCallback?.invoke(PlaybackSettings)
        }
    }

    /**
     * All three route events re-query the cast manager instead of inspecting the route passed in,
     * then keep MediaRouter's default handling.
     */
    private inner class MediaRouterCallback(val castManager: CastManager) : MediaRouter.Callback() {
        override fun onRouteAdded(router: MediaRouter, route: MediaRouter.RouteInfo) {
            notifyMediaRouteChange(castManager.hasAvailableDevices())
            super.onRouteAdded(router, route)
        }

        override fun onRouteChanged(router: MediaRouter, route: MediaRouter.RouteInfo) {
            notifyMediaRouteChange(castManager.hasAvailableDevices())
            super.onRouteChanged(router, route)
        }

        override fun onRouteRemoved(router: MediaRouter, route: MediaRouter.RouteInfo) {
            notifyMediaRouteChange(castManager.hasAvailableDevices())
            super.onRouteRemoved(router, route)
        }
    }

    companion object {
        /**
         * Milliseconds per second, used for both position and seek conversions.
         */
        private const val MILLIS: Long = 1000L

        /**
         * Lazy, so the application context is first read on use; the resource text is padded with
         * a space on each side.
         */
        private val timeSeparator: String by lazy { " ${VHXApplication.context.getString(tv.vhx.R.string.player_time_separator)} " }
    }

    /**
     * Playlist facts from the host: next and previous availability drive skip actions and
     * auto-advance, and isTrailer removes FullScreen.
     */
    internal interface MediaInfoProvider {
        fun hasNextMedia(): Boolean
        fun hasPreviousMedia(): Boolean
        fun isTrailer(): Boolean
    }

    /**
     * Requests sent to the host through actionCallback. RestartPlayback carries the start position
     * in ms: 0 after the video ended, the current position after an error.
     */
    sealed class Action {
        class Subtitle(val selectedTextTrack: TextTrack?, val availableTextTracks: List<TextTrack>) : Action()
        object PlaybackSettings : Action()
        object SkipNext : Action()
        object SkipPrevious : Action()
        object FullScreen : Action()
        object StartPlayback : Action()
        object AdTapped : Action()
        class RestartPlayback(val initialTimeCode: Long) : Action()
    }
}
