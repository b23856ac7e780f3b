/*
 * Holds the player view's state changes as pure functions that copy a PlayerView.State. Some are
 * ready-made (State) -> State values, some take the state with event data, and some are factories
 * that return a (State) -> State. The extensions on PlaybackControlGlue read its actions,
 * seekability, duration and time labels while building the new state. Each event resets only the
 * flags it names; for example, starting a video clears the error, and a video error stops loading
 * and hides the HUD.
 */
package tv.vhx.video.player

import com.valrebex.player.ott.live.OttLiveStreamManager
import com.valrebex.player.ott.models.video.Duration
import com.valrebex.player.ott.models.video.LiveStatus
import com.valrebex.player.ott.models.video.OttVideo
import java.io.IOException
import tv.vhx.video.VideoErrorView
import tv.vhx.video.player.PlayerView.PlaybackState
import tv.vhx.video.player.PlayerView.State

// The changes that PlaybackControlGlue makes to the PlayerView state on each player, ad, live and control event.

internal val loadingVideoUpdate: (State) -> State = { it.copy(isLoading = true, error = null) }
/**
 * Buffering keeps any error on display, unlike loadingVideoUpdate, which clears it.
 */
internal val videoStartedBufferingUpdate: (State) -> State = { it.copy(isLoading = true) }
/**
 * Pausing always shows the HUD, so the controls stay reachable.
 */
internal val videoPausedUpdate: (State) -> State = { it.copy(playbackState = PlaybackState.PAUSED, showHUD = true) }
internal val showControlsUpdate: (State) -> State = { it.copy(showHUD = true) }
internal val hideControlsUpdate: (State) -> State = { it.copy(showHUD = false) }
/**
 * Same change as loadingVideoUpdate: a press shows loading until the player reports back.
 */
internal val playPausePressedUpdate: (State) -> State = { it.copy(isLoading = true, error = null) }
internal val continuousPopupDismissedUpdate: (State) -> State = { it.copy(continuousPopupInfo = null) }
/**
 * Only clears the error; the loading flag keeps its value.
 */
internal val errorButtonPressedUpdate: (State) -> State = { it.copy(error = null) }

/**
 * Shared refresh of the values read from the player: the available actions, whether seeking is
 * allowed, and the duration.
 */
private fun PlaybackControlGlue.withPlayerInfo(state: State) = state.copy(
    actions = availableActions,
    showSeekBar = playerAdapter.isSeekEnabled(),
    videoDuration = playerAdapter.getDuration(),
)

/**
 * Loading ends, and the time label is recomputed once the player has loaded the video.
 */
internal fun PlaybackControlGlue.videoLoadedUpdate(state: State) = withPlayerInfo(state).copy(isLoading = false, timeLabel = getTimeLabel())

/**
 * bufferedPosition comes from the caller here, whereas videoProgressUpdate asks the player for it.
 */
internal fun videoFinishedBufferingUpdate(state: State, bufferedPosition: Long) = state.copy(isLoading = false, bufferedPosition = bufferedPosition)

/**
 * Starting playback hides the thumbnail, clears any error and offers the preferences button only
 * when the playback is not live.
 */
internal fun PlaybackControlGlue.videoStartedUpdate(state: State) = withPlayerInfo(state).copy(
    playbackState = PlaybackState.PLAYING,
    isLoading = false,
    showThumbnail = false,
    showHUD = true,
    error = null,
    showPreferencesButton = !playerAdapter.isLive(),
)

/**
 * Only the playback state changes; the HUD and loading flags stay as they were.
 */
internal fun videoResumedUpdate(state: State) = state.copy(playbackState = PlaybackState.PLAYING)

// the time shown goes to the end: the last progress came up to a second before it
internal fun PlaybackControlGlue.videoFinishedUpdate(state: State) = state.copy(
    playbackState = PlaybackState.ENDED, showHUD = true, continuousPopupInfo = null, currentTime = currentTimeDuration, timeLabel = getTimeLabel(),
)

/**
 * An IOException, either directly or as the cause, maps to NETWORK, while any other exception or
 * null maps to GENERIC; TIMEOUT and CAST are never chosen here.
 */
internal fun videoErrorUpdate(exception: Exception?, state: State) = state.copy(
    isLoading = false,
    showHUD = false,
    error = if (exception is IOException || exception?.cause is IOException) VideoErrorView.ErrorType.NETWORK else VideoErrorView.ErrorType.GENERIC,
)

/**
 * Timecodes are in milliseconds: currentTime keeps whole seconds, so 61500 becomes 61, while the
 * label gets the full value. The continuation popup is kept only while isContinuousPopupVisible
 * holds at this timecode.
 */
internal fun PlaybackControlGlue.videoProgressUpdate(state: State, currentTimecode: Long) = withPlayerInfo(state).copy(
    currentTime = Duration(currentTimecode / 1000),
    timeLabel = getTimeLabel(currentTimecode),
    bufferedPosition = playerAdapter.getBufferedPosition(),
    continuousPopupInfo = if (isContinuousPopupVisible(currentTimecode)) continuousPopupInfo else null,
)

/**
 * Updates the time and actions but leaves the duration and seek bar as they were.
 */
internal fun PlaybackControlGlue.videoSeekedUpdate(newTimecode: Long, state: State) =
    state.copy(currentTime = Duration(newTimecode / 1000), timeLabel = getTimeLabel(newTimecode), actions = availableActions)

/**
 * Casting shows the thumbnail over the player, and the player info is refreshed at the same time.
 */
internal fun PlaybackControlGlue.castStateChangedUpdate(isCasting: Boolean, state: State) = withPlayerInfo(state).copy(showThumbnail = isCasting)

/**
 * Only the actions are refreshed.
 */
internal fun PlaybackControlGlue.subtitleTrackChangedUpdate(state: State, currentSubtitleTrackId: String?) = state.copy(actions = availableActions)

internal fun PlaybackControlGlue.tracksLoadedUpdate(state: State) = state.copy(actions = availableActions)

/**
 * An ad hides the seek bar and the thumbnail and ends loading; the duration keeps its value.
 */
internal fun PlaybackControlGlue.adStartedUpdate(state: State) =
    state.copy(actions = availableActions, showSeekBar = false, isLoading = false, showThumbnail = false)

/**
 * Ending, failing or skipping an ad all restore the player info, which brings the seek bar back
 * when the content allows seeking.
 */
internal fun PlaybackControlGlue.adFinishedUpdate(state: State) = withPlayerInfo(state)

internal fun PlaybackControlGlue.adErrorUpdate(state: State) = withPlayerInfo(state)

internal fun PlaybackControlGlue.adSkippedUpdate(state: State) = withPlayerInfo(state)

/**
 * Each live update stores the event; being ready also clears any message and error.
 */
internal fun readyUpdate(state: State, event: OttLiveStreamManager.LiveEvent) =
    state.copy(liveEvent = event, liveEventMessage = null, isLoading = false, error = null)

/**
 * A disconnect shows loading without touching the error or the message.
 */
internal fun disconnectedUpdate(state: State, event: OttLiveStreamManager.LiveEvent) = state.copy(liveEvent = event, isLoading = true)

/**
 * A live event that has not started shows the configured scheduled-date text.
 */
internal fun PlaybackControlGlue.notStartedUpdate(state: State, event: OttLiveStreamManager.LiveEvent) =
    state.copy(liveEvent = event, liveEventMessage = controlsConfig.liveEventScheduledDateText, isLoading = false)

/**
 * An ended live event also marks playback as ENDED.
 */
internal fun PlaybackControlGlue.endedUpdate(state: State, event: OttLiveStreamManager.LiveEvent) =
    state.copy(liveEvent = event, liveEventMessage = controlsConfig.liveEventEndedText, isLoading = false, playbackState = PlaybackState.ENDED)

/**
 * A missing file shows the generic error.
 */
internal fun noFileFoundUpdate(state: State) = state.copy(isLoading = false, error = VideoErrorView.ErrorType.GENERIC)

/**
 * A live status error keeps loading, unlike playbackErrorUpdate, which stops and shows GENERIC.
 */
internal fun liveStatusErrorUpdate(event: OttLiveStreamManager.LiveEvent, state: State) = state.copy(liveEvent = event, isLoading = true)

internal fun playbackErrorUpdate(event: OttLiveStreamManager.LiveEvent, state: State) =
    state.copy(liveEvent = event, isLoading = false, error = VideoErrorView.ErrorType.GENERIC)

/**
 * Replaces the whole state with defaults and keeps only isFullscreen, so nothing from the previous
 * video carries into the next.
 */
internal fun State.changingVideoUpdate() = State(isFullscreen = isFullscreen)

/**
 * Returned as a function, so the glue is read when the update is applied, not when it is built.
 */
internal fun initialStateUpdate(playbackState: PlaybackState, glue: PlaybackControlGlue): (State) -> State =
    { glue.withPlayerInfo(it).copy(playbackState = playbackState) }

/**
 * The HUD is hidden in picture-in-picture and shown again on leaving it.
 */
internal fun updatePictureInPictureModeChanged(isInPictureInPictureMode: Boolean): (State) -> State =
    { it.copy(showHUD = !isInPictureInPictureMode) }

/**
 * The scheduled-date message is set only when the live status is PENDING; any other status sets
 * the message to null.
 */
internal fun metadataLoadedUpdate(video: OttVideo, glue: PlaybackControlGlue): (State) -> State = {
    it.copy(
        thumbnail = video.thumbnails?.aspectRatio16by9,
        liveEventMessage = glue.controlsConfig.liveEventScheduledDateText.takeIf { video.liveStatus == LiveStatus.PENDING },
    )
}

/**
 * Stopping always ends loading and shows the HUD.
 */
internal fun stopUpdate(playbackState: PlaybackState): (State) -> State = { it.copy(playbackState = playbackState, isLoading = false, showHUD = true) }

internal fun fullscreenStateChangedUpdate(isFullscreen: Boolean): (State) -> State = { it.copy(isFullscreen = isFullscreen) }

internal fun showMessageUpdate(message: String): (State) -> State = { it.copy(liveEventMessage = message, isLoading = false) }

/**
 * Progress is in seconds: a progress of 90 gives a currentTime of 90 seconds and a label computed
 * from 90000 ms.
 */
internal fun seekingUpdate(progress: Int, glue: PlaybackControlGlue): (State) -> State =
    { it.copy(currentTime = Duration(progress.toLong()), timeLabel = glue.getTimeLabel(progress * 1000L)) }

/**
 * Applies the same time change as seekingUpdate, then takes the popup info from the glue only when
 * the caller says the popup is visible, and otherwise clears it.
 */
internal fun finishSeekingUpdate(progress: Int, glue: PlaybackControlGlue, isContinuousPopupVisible: Boolean): (State) -> State = {
    seekingUpdate(progress, glue)(it).copy(continuousPopupInfo = glue.continuousPopupInfo.takeIf { isContinuousPopupVisible })
}
