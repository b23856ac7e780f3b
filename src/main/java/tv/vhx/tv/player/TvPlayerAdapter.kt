/*
 * Adapts a video player to the Leanback PlayerAdapter contract for TV playback, forwarding
 * transport commands to vimeoPlayer and turning its listener events into calls on the typed
 * Callback. The class registers itself as both player and ad listener in init and unregisters in
 * onDetachedFromHost. startPlayback has two paths: live or pending videos go through a live stream
 * manager whose events are mapped to buffering, error and completion callbacks, while other videos
 * are built from a PlaybackInfo builder and started directly. A Handler loop pushes position
 * updates while progress updating is enabled, and ad events swap the playback speed.
 */
package tv.vhx.tv.player

import android.os.Handler
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.leanback.media.PlaybackGlueHost
import androidx.leanback.media.PlayerAdapter
import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.core.TextTrack
import com.valrebex.player.core.VimeoVideoPlayer
import com.valrebex.player.core.VimeoVideoPlayerAdListener
import com.valrebex.player.core.VimeoVideoPlayerListener
import com.valrebex.player.mux.MuxPlayerData
import com.valrebex.player.ott.live.OttLiveStreamManager
import com.valrebex.player.ott.live.OttLiveStreamManager.LiveEvent
import com.valrebex.player.ott.live.OttLiveStreamPlaybackFailedException
import com.valrebex.player.ott.live.loadOttLiveVideo
import com.valrebex.player.ott.models.video.LiveStatus
import com.valrebex.player.ott.models.video.OttVideo
import com.valrebex.player.ott.models.video.OttVideoInfo
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.bigpicture.BigPictureEvent
import tv.vhx.api.models.video.getParentName
import tv.vhx.api.models.video.isLiveOrPending
import tv.vhx.extension.getLanguageOrLabel
import tv.vhx.util.Branded
import tv.vhx.util.Device
import tv.vhx.video.playback.AudioFocusHandler
import tv.vhx.video.playback.preferences.PlaybackSpeed

class TvPlayerAdapter(
    container: FrameLayout,
    val infoProvider: InfoProvider
) : PlayerAdapter(), VimeoVideoPlayerListener, VimeoVideoPlayerAdListener {

    companion object {
        /**
         * Seek step for fastForward and rewind, in milliseconds (10 seconds).
         */
        const val SEEK_INTERVAL = 10000L
        /**
         * Delay between position pushes; 16 ms gives roughly 60 updates per second.
         */
        private const val PROGRESS_UPDATE_INTERVAL_MILLIS = 16L
    }

    private val vimeoPlayer: VimeoVideoPlayer = VimeoVideoPlayer(container.context)
    private var ottLiveStreamManager: OttLiveStreamManager? = null

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the adapter, so
     * the runnable runs on that thread.
     */
    private val progressUpdateHandler: Handler = Handler()
    /**
     * Reposts itself after every run, so once posted it keeps firing until
     * setProgressUpdatingEnabled removes it.
     */
    private val progressUpdateRunnable: Runnable = object : Runnable {
        override fun run() {
            tvCallback?.onCurrentPositionChanged(this@TvPlayerAdapter)
            progressUpdateHandler.postDelayed(
                this,
                getProgressUpdatingInterval()
            )
        }
    }

    // VimeoVideoPlayer

    val playbackInfo: PlaybackInfo?
        get() = vimeoPlayer.playbackInfo

    val isDisplayingAd: Boolean get() = vimeoPlayer.isDisplayingAd

    val textTracks: List<TextTrack>?
        get() = vimeoPlayer.textTracks

    val customAdControlsContainer: FrameLayout?
        get() = vimeoPlayer.customAdControlsContainer

    var selectedTextTrackId: String?
        get() = vimeoPlayer.selectedTextTrackId
        set(value) { vimeoPlayer.selectedTextTrackId = value }

    var playbackSpeed: Float
        get() = vimeoPlayer.playbackSpeed
        set(value) { vimeoPlayer.playbackSpeed = value }

    // Overrides

    fun setCallback(callback: Callback) {
        // Routes through the base setter, so tvCallback can later read it back with a cast.
        setCallback(callback as PlayerAdapter.Callback)
    }

    /**
     * Safe cast: a plain PlayerAdapter.Callback set through the base API yields null here, and
     * then every tvCallback call is skipped.
     */
    val tvCallback: Callback?
        get() = callback as? Callback

    override fun isPrepared(): Boolean {
        // Prepared means the player holds playback info, which covers the interval after loadVideo
        // before the first frame.
        return vimeoPlayer.playbackInfo != null
    }

    override fun play() {
        // Audio focus is requested before each play call, including resumes.
        AudioFocusHandler.requestAudioFocus()
        vimeoPlayer.play()
    }

    override fun pause() {
        vimeoPlayer.pause()
    }

    override fun next() {
        tvCallback?.onGoToNextMediaPressed(this)
    }

    override fun previous() {
        tvCallback?.onGoToPreviousMediaPressed(this)
    }

    override fun fastForward() {
        val currentPlaybackTimecode = vimeoPlayer.currentTimecode
        // Clamps at the duration; with 95000 ms played of 100000 ms the target is 100000, not
        // 105000.
        val destinationTimecode = (currentPlaybackTimecode + SEEK_INTERVAL).coerceAtMost(vimeoPlayer.videoDuration.millis)
        // The delta sent to analytics is the actual jump: 5000 in that example, not SEEK_INTERVAL.
        val timeDelta = destinationTimecode - currentPlaybackTimecode

        AnalyticsClient.sendEvent(BigPictureEvent.VideoPositionAdjusted(timeDelta))

        vimeoPlayer.seekToTime(destinationTimecode)
    }

    override fun rewind() {
        val currentPlaybackTimecode = vimeoPlayer.currentTimecode
        // Clamps at zero; from 4000 ms the target is 0 and the reported delta is -4000.
        val destinationTimecode = (currentPlaybackTimecode - SEEK_INTERVAL).coerceAtLeast(0L)
        val timeDelta = destinationTimecode - currentPlaybackTimecode

        AnalyticsClient.sendEvent(BigPictureEvent.VideoPositionAdjusted(timeDelta))

        vimeoPlayer.seekToTime(destinationTimecode)
    }

    override fun seekTo(positionInMs: Long) {
        vimeoPlayer.seekToTime(positionInMs)
    }

    override fun setProgressUpdatingEnabled(enabled: Boolean) {
        // Removing first means repeated enable calls never leave two loops running, and a disable
        // simply stops here.
        progressUpdateHandler.removeCallbacks(progressUpdateRunnable)
        if (!enabled) return
        progressUpdateHandler.postDelayed(
            progressUpdateRunnable,
            getProgressUpdatingInterval()
        )
    }

    override fun isPlaying(): Boolean {
        return vimeoPlayer.isPlaying
    }

    override fun getDuration(): Long {
        return vimeoPlayer.videoDuration.millis
    }

    override fun getSupportedActions(): Long {
        // Toggles the skip-previous/rewind, fast-forward and skip-next bits of the default actions
        return (super.getSupportedActions().toInt() xor 0x30 xor 0x80 xor 0x100).toLong()
    }

    override fun getCurrentPosition(): Long {
        // Live streams report elapsed live time instead of the timecode; a null playbackInfo falls
        // to the timecode branch.
        return if (playbackInfo?.isLive == true) {
            vimeoPlayer.liveElapsedTime
        } else {
            vimeoPlayer.currentTimecode
        }
    }

    override fun onCastStateChanged(isCasting: Boolean) {}

    override fun onFullscreenStateChanged(isFullscreen: Boolean) {}

    fun getProgressUpdatingInterval(): Long {
        return PROGRESS_UPDATE_INTERVAL_MILLIS
    }

    override fun onAttachedToHost(host: PlaybackGlueHost?) {
        super.onAttachedToHost(host)
        // Fails fast when the player has no parent view; init sets it to the container, so this
        // catches an attachment after the player lost that parent.
        if (vimeoPlayer.getParentView() == null) {
            throw Exception("This player is destroyed, fix implementation")
        }
    }

    override fun onDetachedFromHost() {
        super.onDetachedFromHost()
        // Teardown order: the live manager first, then both listener registrations, so the removed
        // player sends no more events to this adapter.
        ottLiveStreamManager?.destroy()
        ottLiveStreamManager = null
        vimeoPlayer.removeVideoPlayerAdListener(this)
        vimeoPlayer.removeVideoPlayerListener(this)
        vimeoPlayer.removeVideoPlayer()
    }

    // VimeoVideoPlayerAdListener

    override fun onVideoPlayerAdClicked() {}

    override fun onVideoPlayerAdTapped() {}

    // VimeoVideoPlayerListener

    override fun onLoadingVideo() {
        // A new load hides any live-not-started message left from a previous video and reports
        // buffering until the load completes.
        tvCallback?.onShouldShowLiveNotStartedMessage(this, false)
        tvCallback?.onPreparedStateChanged(this)
        tvCallback?.onBufferingStateChanged(this, true)
    }

    override fun onVideoLoaded() {
        tvCallback?.onShouldShowLiveNotStartedMessage(this, false)
        // Metadata is republished once the video is loaded, since duration and title come from the
        // now available playback info.
        tvCallback?.onMetadataChanged(this)
        tvCallback?.onPreparedStateChanged(this)
    }

    override fun onVideoPlayerStarted() {
        tvCallback?.onPlayStateChanged(this)
    }

    override fun onVideoPlayerPaused() {
        tvCallback?.onPlayStateChanged(this)
    }

    override fun onVideoPlayerResumed() {
        tvCallback?.onPlayStateChanged(this)
    }

    override fun onVideoPlayerFinished() {
        // Compared with false so a missing playbackInfo (null) does not count as completion; live
        // streams finish through the live Ended event instead.
        if (playbackInfo?.isLive == false) {
            tvCallback?.onPlayCompleted(this)
            tvCallback?.onBufferingStateChanged(this, false)
        }
    }

    override fun onVideoPlayerError(exception: Exception) {
        tvCallback?.onError(exception)
        tvCallback?.onBufferingStateChanged(this, false)
    }

    override fun onVideoPlayerProgress(currentTimecode: Long) {
        tvCallback?.onCurrentPositionChanged(this)
    }

    override fun onVideoPlayerSeeked(newTimecode: Long) {
        tvCallback?.onCurrentPositionChanged(this)
    }

    override fun onVideoPlayerStartedBuffering() {
        tvCallback?.onBufferingStateChanged(this, true)
    }

    override fun onVideoPlayerFinishedBuffering(bufferedPosition: Long) {
        tvCallback?.onBufferingStateChanged(this, false)
    }

    override fun onSubtitleTrackChanged(currentSubtitleTrackId: String?) {
        // Returns early when no video is loaded.
        val videoId = playbackInfo?.videoId ?: return
        val track = textTracks?.firstOrNull { it.id == currentSubtitleTrackId }
        // Stores the track's language or label rather than its id; when no track matches,
        // including a null id that turns subtitles off, it stores null.
        VHXApplication.preferences.setTextTrackId(track?.getLanguageOrLabel())
    }

    override fun onTracksLoaded() {
        tvCallback?.onSubtitlesAvailable(this)
    }

    // VimeoVideoPlayerAdListener

    override fun onVideoPlayerAdStarted() {
        // Ads always play at normal speed; the finish and error handlers restore the saved
        // preference.
        playbackSpeed = PlaybackSpeed.X1.value
        tvCallback?.onAdStarted(this)
    }

    override fun onVideoPlayerAdFinished() {
        playbackSpeed = VHXApplication.preferences.playbackSpeed.value
        tvCallback?.onAdFinished(this)
    }

    override fun onVideoPlayerAdError(exception: Exception?) {
        playbackSpeed = VHXApplication.preferences.playbackSpeed.value
        tvCallback?.onAdFinished(this)
        // An ad error is treated as the ad finishing, so the controls return, and the exception is
        // only logged.
        AnalyticsClient.logException(exception)
    }

    override fun onVideoPlayerAdSkipped() {
        tvCallback?.onAdFinished(this)
    }

    // Custom

    private fun getMuxPlayerData(videoInfo: OttVideo): MuxPlayerData? {
        // Returns null when no data object is built for the chosen key, in which case the apply
        // block is skipped and no fields are set.
        return MuxPlayerData
            .forPropertyKey(
                if (VHXApplication.isUsingQaServer) {
                    // The key follows the server in use, so staging traffic and production traffic
                    // are reported separately.
                    VHXApplication.getString(R.string.mux_staging_key)
                } else {
                    VHXApplication.getString(R.string.mux_production_key)
                }
            )
            ?.apply {
                playerName = if (Device.isFireTv) "Fire TV" else "Android TV"
                playerVersion = Branded.ottVersion
                subPropertyId = Branded.siteId.toString()
                viewerUserId = VHXApplication.preferences.userIdOrNone
                videoContentType = videoInfo.contentType?.value
                videoSeries = videoInfo.getParentName()
            }
    }

    fun startPlayback(videoInfo: OttVideoInfo, block: (PlaybackInfo.Builder.() -> Unit)? = null) {
        // Clears any previous video and live stream manager before loading, so only one source
        // drives the callbacks.
        vimeoPlayer.removeVideoPlayer()
        ottLiveStreamManager?.destroy()
        ottLiveStreamManager = null

        tvCallback?.onMetadataChanged(this)

        // Analytics data is attached before loading so it covers the whole session; with the
        // feature off the field is reset to null rather than left from an earlier video.
        vimeoPlayer.muxPlayerData = if (AnalyticsClient.muxEnabled) {
            getMuxPlayerData(videoInfo = videoInfo.video)
        } else {
            null
        }

        if (videoInfo.video.isLiveOrPending()) {
            // Live playback is forced to normal speed regardless of the saved preference.
            vimeoPlayer.playbackSpeed = PlaybackSpeed.X1.value
            // The caller's builder block is passed through, so both paths apply the same
            // customisation.
            ottLiveStreamManager = vimeoPlayer.loadOttLiveVideo(videoInfo = videoInfo.video, block = { builder -> block?.invoke(builder) }) { event ->
                when (event) {
                    is LiveEvent.NotStarted -> {
                        tvCallback?.onBufferingStateChanged(this, false)
                        tvCallback?.onShouldShowLiveNotStartedMessage(this, true)
                    }
                    is LiveEvent.NoFileFound -> {
                        tvCallback?.onError(event.error)
                    }
                    is LiveEvent.PlaybackError -> {
                        // A playback error while the stream is started or disconnected is shown as
                        // buffering, as the stream may resume; in any other status it is reported
                        // as a failure.
                        if (event.liveStatus in setOf(LiveStatus.STARTED, LiveStatus.DISCONNECTED)) {
                            onVideoPlayerStartedBuffering()
                        } else {
                            onVideoPlayerError(OttLiveStreamPlaybackFailedException(event.error))
                        }
                    }
                    is LiveEvent.Disconnected -> {
                        onVideoPlayerStartedBuffering()
                    }
                    is LiveEvent.Ended -> {
                        tvCallback?.onPlayCompleted(this)
                    }
                    else -> { /* ignore */ }
                }
            }
        } else {
            // The block runs on the builder before build, so its changes reach the loaded
            // PlaybackInfo.
            val playbackInfoBuilder = videoInfo.playbackInfoBuilder
            block?.invoke(playbackInfoBuilder)
            vimeoPlayer.loadVideo(playbackInfo = playbackInfoBuilder.build())

            // Read after loadVideo because tracks come from the loaded playback info; the first
            // closed-caption track is the fallback default.
            val defaultTrack = vimeoPlayer.textTracks?.firstOrNull { it.isClosedCaption }
            vimeoPlayer.playbackInfo?.let {
                // The stored language or label is resolved against this video's tracks, falling
                // back to defaultTrack.
                vimeoPlayer.selectedTextTrackId = VHXApplication.preferences.getTextTrackId(
                    textTracks = it.textTracks,
                    defaultTrack = defaultTrack
                )
            }

            // Speed and subtitle track are set before startPlayback so playback begins with them
            // applied.
            vimeoPlayer.playbackSpeed = VHXApplication.preferences.playbackSpeed.value
            vimeoPlayer.startPlayback()
        }
    }

    fun stopPlayback() {
        vimeoPlayer.removeVideoPlayer()
    }

    fun selectTextTrack(textTrack: TextTrack?) {
        vimeoPlayer.selectedTextTrackId = textTrack?.id
    }

    interface InfoProvider {
        fun hasPreviousMedia(): Boolean
        fun hasNextMedia(): Boolean
    }

    /**
     * Every hook is a no-op by default, so a subclass overrides only what it handles.
     */
    open class Callback : PlayerAdapter.Callback() {
        open fun onAdStarted(player: TvPlayerAdapter) {}
        open fun onAdFinished(player: TvPlayerAdapter) {}
        open fun onError(exception: Exception) {}
        open fun onShouldShowLiveNotStartedMessage(player: TvPlayerAdapter, show: Boolean) {}
        open fun onSubtitlesAvailable(player: TvPlayerAdapter) {}
        open fun onGoToNextMediaPressed(player: TvPlayerAdapter) {}
        open fun onGoToPreviousMediaPressed(player: TvPlayerAdapter) {}
    }

    init {
        // The two dimensions are read once and destructured below.
        Pair(
            VHXApplication.res.getDimensionPixelSize(R.dimen.tv_ad_controls_padding_left),
            VHXApplication.res.getDimensionPixelSize(R.dimen.tv_ad_controls_padding_bottom)
        ).also { (paddingLeft, paddingBottom) ->
            vimeoPlayer.setShouldLoop(VHXApplication.preferences.loopVideos)
            // Ad controls fill the player; the left padding is applied on both sides, with extra
            // padding at the bottom.
            vimeoPlayer.customAdControlsContainer = FrameLayout(vimeoPlayer.context).apply {
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                isFocusable = false
                // Blocking descendant focus keeps remote focus out of the ad controls.
                descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                setPadding(paddingLeft, 0, paddingLeft, paddingBottom)
            }
        }

        // The parent view must be set here, since onAttachedToHost throws without it.
        vimeoPlayer.setParentView(container)
        vimeoPlayer.addVideoPlayerAdListener(this)
        vimeoPlayer.addVideoPlayerListener(this)
        vimeoPlayer.vimeoAnalyticsListener = AnalyticsClient.vimeoAnalyticsListener
        vimeoPlayer.platformId = AnalyticsClient.platformId
        vimeoPlayer.sessionId = AnalyticsClient.getSessionId()
        // Analytics go through the listener, platform id and session id set above, with this
        // player flag turned off.
        vimeoPlayer.shouldSendOttAnalytics = false
    }
}
