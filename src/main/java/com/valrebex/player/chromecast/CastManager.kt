/*
 * Wraps one Cast framework session so the player can send a video to a receiver, control it there
 * and hear about what happens. Session callbacks set the connected flag and attach a media
 * callback and a progress listener to the session's RemoteMediaClient; those feed cached playback
 * state and turn into CastEvent values that triggerCastEvent fans out to every registered
 * CastManagerListener on the main thread. Most receiver calls go through withRemoteMediaClient,
 * which also runs on the main thread. onResume and onPause are meant to be called in pairs to
 * attach and detach these listeners. The PlaybackInfo in use is either set locally by loadVideo or
 * rebuilt from the custom data of the media already on the receiver.
 */
package com.valrebex.player.chromecast

import android.content.Context
import android.graphics.Color
import android.os.Looper
import android.util.Log
import androidx.mediarouter.app.MediaRouteButton
import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.CastMediaControlIntent
import com.google.android.gms.cast.CastStatusCodes
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaSeekOptions
import com.google.android.gms.cast.MediaTrack
import com.google.android.gms.cast.TextTrackStyle
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManager
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.core.TextTrack
import com.valrebex.player.ott.api.OttClient
import com.valrebex.player.ott.models.video.Duration
import com.valrebex.player.ott.models.video.OttStreamProvider
import io.reactivex.android.schedulers.AndroidSchedulers
import org.json.JSONObject

/**
 * The given context is used only in init; the field below keeps its application context.
 */
class CastManager(context: Context, private val castContext: CastContext) {

    companion object {
        private const val TAG = "CastManager"
        private const val DEBUG = true

        const val GUEST_MODE_DEVICE_NAME = "Nearby device"
    }

    private val context: Context?
    private var playbackInfo: PlaybackInfo? = null
    /**
     * Label of the subtitle wanted on the receiver. loadVideo sets it, a successful load applies
     * it again, and it is cleared when no track matches it.
     */
    private var currentTextTrackName: String? = null
    /**
     * Guarded by synchronizing on the set itself; being a set, adding the same listener twice
     * registers it once.
     */
    private val castManagerListeners: HashSet<CastManagerListener>

    /**
     * Read by isConnected off the main thread. Starting and resuming set it true; ending and
     * suspension set it false; failed starts and resumes leave it as it was.
     */
    private var isConnectedCache: Boolean = false

    /**
     * Besides registerRemoteMediaClientListeners and setPlaybackInfo in this class, the internal
     * setters let other code in the module write these flags.
     */
    var isPlayingCache: Boolean = false
        internal set
    var isPausedCache: Boolean = false
        internal set
    var isBufferingCache: Boolean = false
        internal set
    internal var finished: Boolean = false
    /**
     * Position in milliseconds, with -1 meaning unknown. It is reset by setPlaybackInfo, set to
     * initialTime by a load, and updated by each progress tick.
     */
    private var currentPosition: Long = -1L
    internal var duration = Duration.UNKNOWN
    /**
     * Kept so every later load request starts at the chosen rate.
     */
    private var playbackSpeed: Double = 1.0

    /**
     * While true, setSelectedSubtitleByIndex drops new requests. Nothing in this class sets it
     * back to false.
     */
    internal var updatingTextTracks = false

    /**
     * Each tick clears finished and forwards the position. progress.toInt() narrows the value, so
     * 90_000 ms arrives at listeners as 90000L. The duration argument is ignored.
     */
    private val progressListener = RemoteMediaClient.ProgressListener { progress, durationProgress ->
        finished = false
        currentPosition = progress
        triggerCastEvent(CastManager.CastEvent.ON_VIDEO_PROGRESS_UPDATED, progress.toInt())
    }

    private val remoteMediaCallback = RemoteMediaCallback(this)

    /**
     * Start and resume both re-register the client listeners, because each session has its own
     * RemoteMediaClient.
     */
    private val sessionManagerListener = object : SessionManagerListener<CastSession> {
        override fun onSessionStarting(castSession: CastSession) {
            isConnectedCache = true
            logEvent("onSessionStarting")
            triggerCastEvent(CastManager.CastEvent.ON_SESSION_STARTING)
        }

        override fun onSessionStarted(
            castSession: CastSession,
            sessionId: String
        ) {
            logEvent("onSessionStarted")
            registerRemoteMediaClientListeners()
            triggerCastEvent(CastManager.CastEvent.ON_SESSION_STARTED)
        }

        override fun onSessionStartFailed(
            castSession: CastSession,
            error: Int
        ) {
            logEvent("onSessionStartFailed")
            triggerCastEvent(CastManager.CastEvent.ON_SESSION_START_FAILED)
        }

        override fun onSessionEnding(castSession: CastSession) {
            logEvent("onSessionEnding")
            triggerCastEvent(CastManager.CastEvent.ON_SESSION_ENDING)
        }

        override fun onSessionEnded(
            castSession: CastSession,
            error: Int
        ) {
            // Clearing playbackInfo makes the next getPlaybackInfo on the main thread rebuild it
            // from the receiver.
            isConnectedCache = false
            logEvent("onSessionEnded")
            playbackInfo = null
            triggerCastEvent(CastManager.CastEvent.ON_SESSION_ENDED)
        }

        override fun onSessionResuming(
            castSession: CastSession,
            sessionId: String
        ) {
            isConnectedCache = true
            logEvent("onSessionResuming")
            triggerCastEvent(CastManager.CastEvent.ON_SESSION_RESUMING)
        }

        override fun onSessionResumed(
            castSession: CastSession,
            wasSuspended: Boolean
        ) {
            logEvent("onSessionResumed")
            registerRemoteMediaClientListeners()
            triggerCastEvent(CastManager.CastEvent.ON_SESSION_RESUMED)
        }

        override fun onSessionResumeFailed(
            castSession: CastSession,
            error: Int
        ) {
            logEvent("onSessionResumeFailed")
            triggerCastEvent(CastManager.CastEvent.ON_SESSION_RESUME_FAILED)
        }

        override fun onSessionSuspended(
            castSession: CastSession,
            error: Int
        ) {
            // Suspension counts as disconnected for off-main-thread callers even though the
            // session may still resume.
            isConnectedCache = false
            logEvent("onSessionSuspended")
            triggerCastEvent(CastManager.CastEvent.ON_SESSION_SUSPENDED)
        }
    }

    private val sessionManager: SessionManager
        get() = castContext.sessionManager

    private val currentCastSession: CastSession?
        get() = sessionManager.currentCastSession

    internal val remoteMediaClient: RemoteMediaClient?
        get() = currentCastSession?.remoteMediaClient

    private val isMainThread get() = Looper.myLooper() == Looper.getMainLooper()

    /**
     * On the main thread it asks the live session; on other threads it returns the cached flag
     * instead of touching the session.
     */
    val isConnected: Boolean
        get() = if (isMainThread) {
            currentCastSession?.isConnected == true
        } else {
            isConnectedCache
        }

    fun getCurrentTextTrackName(): String? = currentTextTrackName

    fun getCurrentPosition(): Long = currentPosition

    fun getPlaybackSpeed(): Double = playbackSpeed

    private val mediaRouteSelector: MediaRouteSelector

    init {
        this.context = context.applicationContext
        castManagerListeners = HashSet()

        // A blank receiver id in resources falls back to the default media receiver, so the
        // selector always has a category.
        val receiverId = context.getString(com.valrebex.player.R.string.chromecast_receiver_id)
        val validReceiverId = if (receiverId.isBlank()) {
            // Use default receiver app ID if not provided
            CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID
        } else {
            receiverId
        }

        // The only selector this class uses; both the route button and hasAvailableDevices filter
        // routes by it.
        mediaRouteSelector = MediaRouteSelector.Builder()
            .addControlCategory(
                CastMediaControlIntent.categoryForCast(validReceiverId)
            )
            .build()
    }

    fun getMediaRouteSelector() = mediaRouteSelector

    // Falls back to the media loaded on the receiver, which can only be read on the main thread
    fun getPlaybackInfo(): PlaybackInfo? {
        // A fetched result is stored, so later calls from any thread get it. Off the main thread,
        // with nothing stored, the result is null.
        return playbackInfo ?: if (isMainThread) {
            fetchPlaybackInfo().also { playbackInfo = it }
        } else {
            null
        }
    }

    /**
     * Pairs with onPause. The client listeners attach only if a session already exists; otherwise
     * the session callbacks attach them later.
     */
    fun onResume() {
        sessionManager.addSessionManagerListener(sessionManagerListener, CastSession::class.java)

        registerRemoteMediaClientListeners()
    }

    fun onPause() {
        sessionManager.removeSessionManagerListener(sessionManagerListener, CastSession::class.java)

        // Detaches from the client of the current session only, if there is one.
        remoteMediaClient?.apply {
            unregisterCallback(remoteMediaCallback)
            removeProgressListener(progressListener)
        }
    }

    fun clearTextTrackName() {
        currentTextTrackName = null
    }

    fun addCastManagerListener(castManagerListener: CastManagerListener) {
        synchronized(castManagerListeners) {
            castManagerListeners.add(
                castManagerListener
            )
        }
    }

    fun removeCastManagerListener(castManagerListener: CastManagerListener) {
        synchronized(castManagerListeners) {
            castManagerListeners.remove(
                castManagerListener
            )
        }
    }

    /**
     * Selecting the default route ends casting. MediaRouter is driven from the main thread, hence
     * the post.
     */
    fun disconnect() {
        AndroidSchedulers.mainThread().scheduleDirect {
            context?.let {
                MediaRouter.getInstance(it)?.let { mediaRouter -> mediaRouter.selectRoute(mediaRouter.defaultRoute) }
            }
        }
    }

    /**
     * The client is looked up when the task runs, not when it is posted; if no session exists by
     * then, the block is skipped without notice.
     */
    internal fun withRemoteMediaClient(block: (RemoteMediaClient) -> Unit) {
        AndroidSchedulers.mainThread().scheduleDirect {
            remoteMediaClient?.let(block)
        }
    }

    /**
     * Resets position, duration and state flags for a new video. The text track name and the
     * playback speed are kept.
     */
    fun setPlaybackInfo(playbackInfo: PlaybackInfo?) {
        this.playbackInfo = playbackInfo
        this.currentPosition = -1L
        this.duration = Duration.UNKNOWN
        this.isPlayingCache = false
        this.isPausedCache = false
        this.isBufferingCache = false
    }

    /**
     * Runs on the caller's thread, unlike the transport controls. With no session the rate is only
     * stored for the next load.
     */
    fun setPlaybackSpeed(playbackSpeed: Double) {
        this.playbackSpeed = playbackSpeed
        remoteMediaClient?.setPlaybackRate(playbackSpeed)
    }

    /**
     * The state changes here happen at once; the actual load is posted to the main thread.
     */
    fun loadVideo(
        playbackInfo: PlaybackInfo,
        textTrackName: String? = null
    ) {
        setPlaybackInfo(playbackInfo)
        currentTextTrackName = textTrackName

        AndroidSchedulers.mainThread().scheduleDirect {
            loadPlaybackInfo(playbackInfo)
        }
    }

    private fun loadPlaybackInfo(playbackInfo: PlaybackInfo) {
        // This value becomes the start time of the load request.
        currentPosition = playbackInfo.initialTime

        val tracks = mutableListOf<MediaTrack>()
        // Each track id is the track's index in textTracks, and setSelectedSubtitleByIndex depends
        // on this. For tracks [English, French], choosing French sends the active id array [1].
        playbackInfo.textTracks.indices.forEach { i ->
            playbackInfo.textTracks[i].let {
                val trackBuilder = MediaTrack.Builder(i.toLong(), MediaTrack.TYPE_TEXT)
                    .setName(it.label)
                    .setSubtype(MediaTrack.SUBTYPE_SUBTITLES)
                    .setContentId(it.remoteUrl)
                    .setLanguage(it.label)

                tracks.add(trackBuilder.build())
            }
        }

        // Content id and entity are both the video id as text. The custom data built here holds
        // the keys that fetchPlaybackInfo reads back later.
        val mediaInfo = MediaInfo.Builder(playbackInfo.videoId.toString())
            .setEntity(playbackInfo.videoId.toString())
            .setMediaTracks(tracks)
            .setCustomData(
                JSONObject(playbackInfo.getCastCustomMap())
            )
            .build()

        try {
            remoteMediaClient?.let { remoteMediaClient ->
                val customData = mutableMapOf<String, Any>(
                    "siteId" to OttClient.instance.siteId
                )

                OttClient.instance.ottUserId?.let { ottUserId ->
                    customData["userId"] = ottUserId
                }

                val request = MediaLoadRequestData.Builder()
                    .setMediaInfo(mediaInfo)
                    .setAutoplay(true)
                    .setCurrentTime(currentPosition)
                    .setPlaybackRate(playbackSpeed)
                    .setCredentials(OttClient.instance.getAccessToken())
                    .setCredentialsType("bearer")
                    .setCustomData(JSONObject(customData))
                    .build()

                // REPLACED means a newer request superseded this one, so it counts as success
                // rather than failure. On success the chosen subtitle is applied again, because
                // the new media starts with its own track state.
                remoteMediaClient.load(request).setResultCallback { mediaChannelResult ->
                    if (!mediaChannelResult.status.isSuccess &&
                        mediaChannelResult.status.statusCode != CastStatusCodes.REPLACED
                    ) {
                        logEvent("onVideoLoadingFailed with status: " + mediaChannelResult.status.statusCode)
                        triggerCastEvent(CastEvent.ON_VIDEO_LOADING_FAILED)
                    } else {
                        logEvent("onVideoLoadingSuccess")
                        triggerCastEvent(CastEvent.ON_VIDEO_LOADING_SUCCESS)
                        getCurrentTextTrackName()?.let { setSelectedTextTrackName(it) }
                    }
                }
            } ?: run {
                // With no session there is nothing to load onto, so listeners get the failure
                // event immediately.
                logEvent("onVideoLoadingFailed")
                triggerCastEvent(CastEvent.ON_VIDEO_LOADING_FAILED)
            }
        } catch (e: Exception) {
            // Exceptions are only printed; no failure event reaches listeners on this path.
            e.printStackTrace()
        }
    }

    /**
     * Returns null unless the receiver's media has a "videoID" key. Subtitles come as a JSON
     * string that Gson parses, and duration is in seconds. For example,
     * {"videoID":42,"duration":120} gives video 42, 120 seconds, no subtitles and an empty title.
     */
    private fun fetchPlaybackInfo(): PlaybackInfo? {
        remoteMediaClient?.mediaInfo?.customData?.takeIf {
            it.has("videoID")
        }?.let {
            val gson = Gson()
            val subtitles: List<TextTrack> = gson.fromJson(
                it.optString("subtitles", "[]"),
                object : TypeToken<List<TextTrack>>() {}.type
            )
            val videoId = it.optLong("videoID")
            val streamProvider = OttStreamProvider(videoId)
            val vimeoDuration = it.optLong("duration", 0L)

            return PlaybackInfo.Builder(streamProvider, null).setSubtitles(subtitles)
                .setVideoId(videoId)
                .setVideoTitle(it.optString("title", ""))
                .setVideoDescription(it.optString("description", ""))
                .setVideoDuration(Duration.fromSeconds(vimeoDuration))
                .setVideoThumbnail(it.optString("img", ""))
                .setAccentColor(it.optString("color", ""))
                .setIsLive(it.optBoolean("isLive", false))
                .build()
        }

        return null
    }

    /**
     * Play, pause and stop are posted to the main thread and do nothing when no session exists
     * when they run.
     */
    fun play() {
        withRemoteMediaClient { rmc ->
            rmc.play()
        }
    }

    fun pause() {
        withRemoteMediaClient { rmc ->
            rmc.pause()
        }
    }

    fun stop() {
        withRemoteMediaClient { rmc ->
            rmc.stop()
        }
    }

    /**
     * Prefers the duration field; while that is UNKNOWN it falls back to the playback info, which
     * may be fetched from the receiver on the main thread.
     */
    fun getVideoDuration(): Duration {
        return duration.takeIf { it != Duration.UNKNOWN } ?: kotlin.run {
            getPlaybackInfo()?.videoDuration ?: Duration.UNKNOWN
        }
    }

    /**
     * The position is passed to the receiver unchanged, in the same milliseconds as the progress
     * ticks.
     */
    fun seekTo(timecode: Long) {
        MediaSeekOptions.Builder()
            .setPosition(timecode)
            .build().run {
            seek(this)
        }
    }

    /**
     * Asks for the infinite position instead of a number, leaving the receiver to pick where that
     * lands.
     */
    fun seekToDefaultPosition() {
        MediaSeekOptions.Builder()
            .setIsSeekToInfinite(true)
            .build().run {
            seek(this)
        }
    }

    private fun seek(seekOptions: MediaSeekOptions) {
        withRemoteMediaClient { rmc ->
            rmc.seek(seekOptions)
        }
    }

    /**
     * The factory sets up the button first, then its selector is replaced with this class's
     * selector. Failures are logged and swallowed.
     */
    fun setUpMediaRouteButton(mediaRouteButton: MediaRouteButton) {
        try {
            CastButtonFactory.setUpMediaRouteButton(context ?: mediaRouteButton.context, mediaRouteButton)
            mediaRouteButton.routeSelector = mediaRouteSelector
        } catch (err: Exception) {
            Log.d(TAG, "Error while trying to setup media route button:  " + err.message)
        }
    }

    /**
     * Needs both a route matching the selector and a nonzero count. For routes [phone, Living
     * Room, "Nearby device"], the guest route is excluded, giving 2, and then 1 is subtracted,
     * giving 1, so the result is true if a route is available.
     */
    fun hasAvailableDevices(): Boolean {
        context?.let { ctx ->
            val mediaRouter = MediaRouter.getInstance(ctx)
            val castDevicesAvailable = mediaRouter.isRouteAvailable(
                mediaRouteSelector,
                MediaRouter.AVAILABILITY_FLAG_IGNORE_DEFAULT_ROUTE
            )

            val castDevicesFound = MediaRouter.getInstance(ctx)
                .routes.count { route -> route.name != GUEST_MODE_DEVICE_NAME } - 1

            return (castDevicesAvailable && castDevicesFound > 0)
        } ?: return false
    }

    /**
     * Transparent background (alpha 0), white text with a black drop shadow. The result is only
     * logged.
     */
    internal fun setupTextTrackStyle(remoteMediaClient: RemoteMediaClient) {
        remoteMediaClient.setTextTrackStyle(
            TextTrackStyle()
                .apply {
                    backgroundColor = Color.argb(0, 255, 255, 255)
                    foregroundColor = Color.WHITE
                    edgeType = TextTrackStyle.EDGE_TYPE_DROP_SHADOW
                    edgeColor = Color.BLACK
                }
        ).setResultCallback {
            logEvent("Updated text track style with success: " + it.status.isSuccess)
        }
    }

    /**
     * Labels match ignoring case, so "french" finds "French" at index 1, while the name is stored
     * as given. With no match, the name is cleared and an empty id array switches subtitles off.
     */
    private fun setSelectedTextTrackName(textTrackName: String?) {
        val subtitleId = getPlaybackInfo()?.textTracks?.indexOfFirst { textTrackName?.equals(it.label, true) == true }
            ?.takeIf { it != -1 }

        currentTextTrackName = if (subtitleId != null) textTrackName else null
        setSelectedSubtitleByIndex(subtitleId)
    }

    /**
     * A null or unknown id gives a null index, which switches subtitles off, and a null name.
     */
    fun setSelectedTextTrackId(textTrackId: String?) {
        val textTracks = getPlaybackInfo()?.textTracks
        val subtitleIndex = textTracks?.indexOfFirst { textTrack ->
            textTrackId?.equals(textTrack.id, true) == true
        }?.takeIf { it >= 0 }
        val trackName = textTracks?.firstOrNull { it.id == textTrackId }?.label

        currentTextTrackName = trackName
        setSelectedSubtitleByIndex(subtitleIndex)
    }

    // Compat
    @Deprecated("Use {@link #setSelectedTextTrackId(String)} instead")
    fun setSelectedSubtitle(index: Int) {
        // Any negative index means no subtitle.
        val selectedIndex = if (index >= 0) index else null
        setSelectedSubtitleByIndex(selectedIndex)
    }

    /**
     * An empty id array turns off every active track. The result callback receives this manager
     * and the client that made the request.
     */
    private fun setSelectedSubtitleByIndex(index: Int?) {
        withRemoteMediaClient { remoteMediaClient ->
            if (!updatingTextTracks) {
                updatingTextTracks = true

                remoteMediaClient.setActiveMediaTracks(
                    index?.let { longArrayOf(it.toLong()) } ?: longArrayOf()
                ).setResultCallback(
                    SelectedSubtitleResultCallback(this, remoteMediaClient)
                )
            }
        }
    }

    /**
     * Buffering counts as playing in the cached flag. Progress ticks are requested every 1000 ms.
     */
    private fun registerRemoteMediaClientListeners() {
        withRemoteMediaClient { remoteMediaClient ->
            isPlayingCache = remoteMediaClient.isPlaying || remoteMediaClient.isBuffering
            isPausedCache = this.remoteMediaClient?.isPaused ?: false
            remoteMediaClient.registerCallback(remoteMediaCallback)
            remoteMediaClient.addProgressListener(progressListener, 1000)
        }
    }

    /*
    *
    *  --------- Helper methods
    *
    * */

    internal fun logEvent(message: String) {
        // Logging depends only on the DEBUG constant.
        if (DEBUG) Log.d(TAG, message)
    }

    /**
     * Each value maps to exactly one CastManagerListener method in triggerCastEvent.
     */
    internal enum class CastEvent {
        ON_SESSION_STARTING,
        ON_SESSION_STARTED,
        ON_SESSION_START_FAILED,
        ON_SESSION_ENDING,
        ON_SESSION_ENDED,
        ON_SESSION_SUSPENDED,
        ON_SESSION_RESUMING,
        ON_SESSION_RESUMED,
        ON_SESSION_RESUME_FAILED,
        ON_VIDEO_LOADING_SUCCESS,
        ON_VIDEO_LOADING_CANCELED,
        ON_VIDEO_LOADING_FAILED,
        ON_VIDEO_PROGRESS_UPDATED,
        ON_VIDEO_PLAYBACK_FINISHED,
        ON_VIDEO_STARTED_BUFFERING,
        ON_VIDEO_FINISHED_BUFFERING,
        ON_VIDEO_RESUMED,
        ON_VIDEO_PAUSED
    }

    /**
     * Always dispatches on the main thread, and listeners run while the set's lock is held. For
     * example, (ON_VIDEO_PROGRESS_UPDATED, 5000) calls onVideoProgressUpdated(5000L).
     */
    internal fun triggerCastEvent(type: CastEvent, vararg eventParameter: Any?) {
        AndroidSchedulers.mainThread().scheduleDirect {
            synchronized(castManagerListeners) {
                // Listeners iterate over a copy of the set. Because the lock is reentrant, a
                // listener can add or remove listeners during dispatch without breaking the loop.
                val listeners = castManagerListeners.map { it }
                for (castManagerListener in listeners) {
                    when (type) {
                        CastEvent.ON_SESSION_STARTING -> castManagerListener.onSessionStarting()
                        CastEvent.ON_SESSION_STARTED -> castManagerListener.onSessionStarted()
                        CastEvent.ON_SESSION_START_FAILED -> castManagerListener.onSessionStartFailed()
                        CastEvent.ON_SESSION_ENDING -> castManagerListener.onSessionEnding()
                        CastEvent.ON_SESSION_ENDED -> castManagerListener.onSessionEnded()
                        CastEvent.ON_SESSION_SUSPENDED -> castManagerListener.onSessionSuspended()
                        CastEvent.ON_SESSION_RESUMING -> castManagerListener.onSessionResuming()
                        CastEvent.ON_SESSION_RESUMED -> castManagerListener.onSessionResumed()
                        CastEvent.ON_SESSION_RESUME_FAILED -> castManagerListener.onSessionResumeFailed()
                        CastEvent.ON_VIDEO_LOADING_SUCCESS -> castManagerListener.onVideoLoadingSuccess()
                        CastEvent.ON_VIDEO_PROGRESS_UPDATED -> {
                            // A missing or non-numeric parameter skips only this listener.
                            val progress = eventParameter.getOrNull(0) as? Number ?: continue
                            castManagerListener.onVideoProgressUpdated(progress.toLong())
                        }
                        CastEvent.ON_VIDEO_PLAYBACK_FINISHED -> castManagerListener.onVideoPlaybackFinished()
                        CastEvent.ON_VIDEO_LOADING_CANCELED -> castManagerListener.onVideoLoadingCanceled()
                        CastEvent.ON_VIDEO_LOADING_FAILED -> castManagerListener.onVideoLoadingFailed()
                        CastEvent.ON_VIDEO_STARTED_BUFFERING -> castManagerListener.onVideoStartedBuffering()
                        CastEvent.ON_VIDEO_FINISHED_BUFFERING -> castManagerListener.onVideoFinishedBuffering()
                        CastEvent.ON_VIDEO_RESUMED -> castManagerListener.onVideoPlaybackResumed()
                        CastEvent.ON_VIDEO_PAUSED -> castManagerListener.onVideoPlaybackPaused()
                    }
                }
            }
        }
    }
}
