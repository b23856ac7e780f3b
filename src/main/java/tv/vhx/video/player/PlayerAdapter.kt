/*
 * Wraps a VimeoVideoPlayer for the player screen. It forwards playback, seeking, subtitle and
 * quality calls, and works out which control actions to show from the ad, live, casting and
 * trailer state. For a live video it creates an OttLiveStreamManager, registers it as a player
 * listener, and destroys it when another video starts or the player is removed. It also watches
 * the player's parent view for layout changes and reports the visible video surface rect through
 * onNewPlayerRect.
 */
package tv.vhx.video.player

import android.graphics.Rect
import android.view.View
import android.widget.FrameLayout
import androidx.core.view.children
import androidx.mediarouter.app.MediaRouteButton
import com.google.android.exoplayer2.ui.CustomPlayerView
import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.core.TextTrack
import com.valrebex.player.core.VimeoVideoPlayer
import com.valrebex.player.mux.MuxPlayerData
import com.valrebex.player.ott.live.OttLiveStreamManager
import com.valrebex.player.ott.models.video.Duration
import com.valrebex.player.ott.models.video.OttVideo
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.bigpicture.BigPictureEvent
import tv.vhx.api.models.video.StreamQuality
import tv.vhx.api.models.video.getParentName
import tv.vhx.util.Branded
import tv.vhx.video.playback.AudioFocusHandler
import tv.vhx.video.playback.preferences.PlaybackSpeed

/**
 * This class acts as an adapter between the PlayerView and VimeoVideoPlayer.
 */
class PlayerAdapter(private val player: VimeoVideoPlayer, val onNewPlayerRect: (rect: Rect?) -> Unit) {

    /**
     * Equality and hashing go by subclass, so membership checks and the set arithmetic in
     * ActionSet and getAvailableActions match on the kind of action.
     */
    sealed class Action {
        object PlayPause: Action()
        object Forward: Action()
        object Rewind: Action()
        object SkipNext: Action()
        object SkipPrevious: Action()
        object ChromeCast: Action()
        object FullScreen: Action()
        object Subtitles: Action()

        override fun equals(other: Any?): Boolean {
            return other != null && this::class == other::class
        }

        override fun hashCode(): Int {
            return javaClass.hashCode()
        }
    }

    /**
     * Each set delegates to a HashSet built once when its object is first used. Live is Default
     * minus the four seek and skip actions, which leaves PlayPause, ChromeCast and FullScreen;
     * CastingLive then also drops FullScreen, leaving PlayPause and ChromeCast. No set here
     * contains Subtitles, which getAvailableActions adds separately.
     */
    object ActionSet {
        object PlayPause: Set<Action> by hashSetOf(
            Action.PlayPause
        )

        object Default: Set<Action> by hashSetOf(
            Action.PlayPause,
            Action.Forward,
            Action.Rewind,
            Action.SkipNext,
            Action.SkipPrevious,
            Action.ChromeCast,
            Action.FullScreen,
        )

        object Live: Set<Action> by Default - setOf(
            Action.Forward,
            Action.Rewind,
            Action.SkipNext,
            Action.SkipPrevious,
        )

        object Casting: Set<Action> by Default - Action.FullScreen
        object Trailer: Set<Action> by Default - Action.FullScreen
        object CastingLive: Set<Action> by Live - Action.FullScreen
    }

    /**
     * Set only by the live branch of startPlayback; cleared by the next startPlayback and by
     * removeVideoPlayer.
     */
    private var liveStreamManager: OttLiveStreamManager? = null

    /**
     * On each layout change, measures the visible rect of the first CustomPlayerView child's video
     * surface. If there is no such child or surface, the empty Rect is still reported.
     */
    private val onLayoutChangeListener =  View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
        val rect = Rect()
        player.getParentView()
            ?.children
            ?.filterIsInstance<CustomPlayerView>()
            ?.firstOrNull()
            ?.videoSurfaceView
            ?.getGlobalVisibleRect(rect)
        onNewPlayerRect.invoke(rect)
    }

    fun isDisplayingAd(): Boolean = player.isDisplayingAd

    fun isLive(): Boolean = getPlaybackInfo()?.isLive ?: false

    fun isCasting(): Boolean = player.isCasting()

    fun isTrailer(): Boolean = getPlaybackInfo()?.isTrailer ?: false

    fun getDuration(): Duration = player.videoDuration

    /**
     * For on-demand video the timecode is capped at the duration: a timecode of 125000 with a
     * 120000 ms duration reports 120000.
     */
    fun getCurrentPosition(): Long {
        return if (player.isLive) {
            player.liveElapsedTime
        } else {
            player.currentTimecode
                .coerceAtMost(player.videoDuration.millis)
        }
    }

    fun getBufferedPosition(): Long = player.bufferedPosition

    fun isPlaying(): Boolean = player.isPlaying

    fun isPaused(): Boolean = player.isPaused

    fun getTextTracks(): List<TextTrack> = player.textTracks ?: emptyList()

    fun getSelectedTextTrack() = player.textTracks?.find { textTrack ->
        textTrack.id == player.selectedTextTrackId
    }

    /**
     * Falls back to the cast manager, so a casting session still counts as having playback info.
     */
    fun getPlaybackInfo(): PlaybackInfo? {
        return player.playbackInfo ?: player.castManager?.getPlaybackInfo()
    }

    fun setUpMediaRouteButton(mediaRouteButton: MediaRouteButton) {
        player.castManager?.setUpMediaRouteButton(mediaRouteButton)
    }

    //region Video Loading and Manipulating
    fun setupAnalyticsData(video: OttVideo){
        player.vimeoAnalyticsListener = AnalyticsClient.vimeoAnalyticsListener
        player.platformId = AnalyticsClient.platformId
        player.sessionId = AnalyticsClient.getSessionId()

        player.shouldSendOttAnalytics = false

        // The Mux property key comes from the staging or production resource, depending on whether
        // the app points at the QA server.
        val muxKey = if (VHXApplication.isUsingQaServer) VHXApplication.getString(R.string.mux_staging_key) else VHXApplication.getString(R.string.mux_production_key)
        // Mux data is attached only when Mux is enabled; otherwise the player gets null.
        player.muxPlayerData = if (AnalyticsClient.muxEnabled) {
            MuxPlayerData.forPropertyKey(muxKey).apply {
                playerName = "Android Mobile"
                playerVersion = Branded.ottVersion
                subPropertyId = Branded.siteId.toString()
                viewerUserId = VHXApplication.preferences.userIdOrNone
                videoContentType = video.contentType?.value
                videoSeries = video.getParentName()
            }.takeIf { AnalyticsClient.muxEnabled }
        } else {
            null
        }
    }

    fun startPlayback(video: OttVideo){
        // The previous manager is unregistered and destroyed first, so the listener from an
        // earlier live video does not stay attached.
        liveStreamManager?.let {
            player.removeVideoPlayerListener(it)
            it.destroy()
        }
        liveStreamManager = null

        if (video.isLiveVideo) {
            // Uses the current playback info if there is one, else the video's builder, else a
            // builder made from the video. The manager's supplier lambda then always returns this
            // one value.
            val playbackInfo = getPlaybackInfo() ?: (video.playbackInfoBuilder ?: PlaybackInfo.Builder.fromOttVideo(video)).build()
            val liveStreamManager = OttLiveStreamManager(
                video,
                { playbackInfo },
                player,
                liveEventHandler
            )

            // Live playback is forced to normal speed; player.startPlayback is not called in this
            // branch.
            player.playbackSpeed = PlaybackSpeed.X1.value
            player.addVideoPlayerListener(liveStreamManager)
            video.liveStatus?.let {
                liveStreamManager.loadLiveStatus(it)
            }
            this.liveStreamManager = liveStreamManager
        } else {
            // On-demand playback uses the saved speed preference.
            player.playbackSpeed = VHXApplication.preferences.playbackSpeed.value
            player.startPlayback()
        }
    }

    fun stopPlayback(){
        player.stop()
    }

    fun setPlaybackInfo(playbackInfo: PlaybackInfo) {
        player.loadVideo(playbackInfo)
    }
    //endregion

    //region Playing / Pausing Video
    fun selectTextTrack(textTrack: TextTrack?) { player.selectedTextTrackId = textTrack?.id }

    /**
     * Audio focus is requested on every play. A live stream first jumps to its default position
     * before playing.
     */
    fun play() {
        AudioFocusHandler.requestAudioFocus()
        if (player.isLive) {
            player.seekToDefaultPosition()
        }
        player.play()
    }

    fun pause() {
        player.pause()
    }

    fun setLoopVideo(loopVideos: Boolean){
        player.setShouldLoop(loopVideos)
    }

    fun setPlaybackSpeed(value : Float) {
        player.playbackSpeed = value
    }

    fun changeStreamQuality(quality: StreamQuality) {
        player.changeVideoQuality(
            quality.maxVideoHeight,
            quality.maxBitrate
        )
    }
    //endregion

    //region Seeking Timeline
    fun seekTo(position: Long) {
        player.seekToTime(position)
    }

    fun forward() {
        // Clamped to the duration. With a 60000 ms duration and a 55000 ms timecode, it seeks to
        // 60000 and reports +5000.
        val positionToForward = minOf(player.videoDuration.millis, player.currentTimecode + DEFAULT_SEEK_INTERVAL)
        val positionAdjustedEvent = BigPictureEvent.VideoPositionAdjusted(positionToForward - player.currentTimecode)
        AnalyticsClient.sendEvent(positionAdjustedEvent)
        player.seekToTime(positionToForward)
    }

    fun rewind() {
        // Clamped at zero. From a 4000 ms timecode it seeks to 0 and reports -4000.
        val positionToRewind = maxOf(0, player.currentTimecode - DEFAULT_SEEK_INTERVAL)
        val positionAdjustedEvent = BigPictureEvent.VideoPositionAdjusted(positionToRewind - player.currentTimecode)
        AnalyticsClient.sendEvent(positionAdjustedEvent)
        player.seekToTime(positionToRewind)
    }
    //endregion

    //region Utility
    fun getAvailableActions(): Set<Action> {
        // Branch order decides the result. An ad or missing playback info wins first, and
        // live-and-casting is checked before either alone. A trailer gets the Trailer set only
        // when none of these apply, so a casting trailer gets Casting.
        val mediaActions = when {
            this.isDisplayingAd() || getPlaybackInfo() == null -> {
                ActionSet.PlayPause
            }
            isLive() && isCasting() -> {
                ActionSet.CastingLive
            }
            isLive() -> {
                ActionSet.Live
            }
            isCasting() -> {
                ActionSet.Casting
            }
            isTrailer() -> {
                ActionSet.Trailer
            }
            else -> {
                ActionSet.Default
            }
        }

        // Subtitles is added whenever text tracks exist, even while only PlayPause is offered.
        return if (this.getTextTracks().isNotEmpty()) {
            mediaActions + Action.Subtitles
        } else {
            mediaActions
        }
    }

    /**
     * Seeking is off without playback info, during ads and for live streams.
     */
    fun isSeekEnabled(): Boolean {
        return when {
            this.getPlaybackInfo() == null -> false

            this.isDisplayingAd() -> false

            isLive() -> false

            else -> true
        }
    }

    /**
     * Stops any cast session and clears its playback info, so getPlaybackInfo no longer falls back
     * to it.
     */
    fun stopCastAndResetCastPlaybackInfo() {
        player.castManager?.stop()
        player.castManager?.setPlaybackInfo(null)
    }

    /**
     * Detaches the player's view first, then destroys any live stream manager.
     */
    fun removeVideoPlayer() {
        player.removeVideoPlayer()
        liveStreamManager?.destroy()
        liveStreamManager = null
    }

    fun setupPlayerView(container: FrameLayout?) {
        // When the container changes, the layout listener moves from the old parent to the new
        // one. If the container is unchanged, including both being null, onNewPlayerRect gets null
        // instead of a rect.
        if (player.getParentView() != container) {
            player.getParentView()?.removeOnLayoutChangeListener(onLayoutChangeListener)
            player.setParentView(container)
            player.getParentView()?.addOnLayoutChangeListener(onLayoutChangeListener)
        } else {
            onNewPlayerRect.invoke(null)
        }

    }

    /**
     * The player enters or exits fullscreen first, then fullscreenBehavior is told that the
     * transition is done.
     */
    fun notifyFullscreenStateChanged(isFullscreen: Boolean) {
        if(isFullscreen) {
            player.enterFullscreen()
        } else {
            player.exitFullscreen()
        }
        player.fullscreenBehavior?.finishedFullscreenTransition(isFullscreen)
    }
    //endregion

    //region Initialization
    var liveEventHandler: (OttLiveStreamManager.LiveEvent) -> Unit = { }

    /**
     * Runs at construction: it applies the saved loop preference and installs a fullscreen
     * behavior that holds this player.
     */
    init {
        val isLoop = VHXApplication.preferences.loopVideos
        player.setShouldLoop(isLoop)
        player.fullscreenBehavior = ResetScaleTypeFullscreenBehavior(player)
    }
    //endregion

    companion object {
        /**
         * In milliseconds, matching currentTimecode and Duration.millis, which forward and rewind
         * add it to and compare it with.
         */
        const val DEFAULT_SEEK_INTERVAL = 10000
    }
}
