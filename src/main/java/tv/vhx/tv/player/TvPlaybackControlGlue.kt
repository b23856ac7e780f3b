/*
 * Leanback transport controls for TV video playback, layered on TvPlayerAdapter. Adapter events
 * come in through adapterCallback and drive the glue's progress and prepared-state hooks. Those
 * hooks enable or dim the seek and skip actions according to prepared state, ads, live status and
 * neighbouring media; the enabled state is kept in each icon's alpha. User actions either go
 * straight to the adapter or out through Listener. startPlayback, savePositionAndStopPlayback and
 * restorePositionAndStartPlayback share restartPositionInSecs and currentVideoInfo, so a stopped
 * video can resume from the saved second.
 */
package tv.vhx.tv.player

import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import androidx.leanback.media.PlaybackTransportControlGlue
import androidx.leanback.media.PlayerAdapter
import androidx.leanback.widget.AbstractDetailsDescriptionPresenter
import androidx.leanback.widget.Action
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.PlaybackControlsRow
import androidx.leanback.widget.PlaybackTransportRowPresenter
import androidx.leanback.widget.RowPresenter
import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.core.TextTrack
import com.valrebex.player.ott.models.video.OttVideoInfo
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.lang.reflect.Field
import java.util.concurrent.TimeUnit
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.models.video.playstate.PlayState
import tv.vhx.extension.debugLog
import tv.vhx.util.Branded
import tv.vhx.video.playback.preferences.PlaybackSpeed

/**
 * playerContainer is used only for its context; every playback command goes through playerAdapter.
 */
class TvPlaybackControlGlue(playerContainer: FrameLayout, val listener: Listener, val playerAdapter: TvPlayerAdapter) : PlaybackTransportControlGlue<TvPlayerAdapter>(playerContainer.context, playerAdapter) {

    /**
     * Outward path for the actions the glue does not handle itself: media navigation, opening the
     * speed or subtitle choosers, errors and the live-not-started message.
     */
    interface Listener {
        fun onPreviousMediaAction()
        fun onNextMediaAction()
        fun onPlaybackSpeedAction()
        fun onSubtitlesAction()
        fun onError(exception: Exception)
        fun onShouldShowLiveNotStartedMessage(show: Boolean)
    }

    private val skipPreviousAction = PlaybackControlsRow.SkipPreviousAction(context)
    private val rewindAction = PlaybackControlsRow.RewindAction(context)
    private val fastForwardAction = PlaybackControlsRow.FastForwardAction(context)
    private val skipNextAction = PlaybackControlsRow.SkipNextAction(context)
    /**
     * Two-state action where index 0 shows subtitles off and 1 shows them on; it is also triggered
     * by the remote's captions key.
     */
    private val subtitlesAction = PlaybackControlsRow.ClosedCaptioningAction(context, VHXApplication.getColor(Branded.focusColor)).apply {
        addKeyCode(KeyEvent.KEYCODE_CAPTIONS)
    }
    /**
     * One drawable and one label per PlaybackSpeed value in enum order, so the action index equals
     * PlaybackSpeed.indexOf of a speed; it starts at the saved preference.
     */
    private val playbackSpeedAction = object : PlaybackControlsRow.MultiAction(R.drawable.tv_playback_speed_icon) {
        init {
            PlaybackSpeed.values().run {
                setDrawables(map { context.getDrawable(it.drawableRes) }.toTypedArray())
                setLabels(map { context.getString(it.nameRes) }.toTypedArray())
            }
            index = VHXApplication.preferences.playbackSpeed.value.let { PlaybackSpeed.indexOf(it) }
            // Drop the first key code registered on the seek actions
            rewindAction.removeKeyCode(0)
            fastForwardAction.removeKeyCode(0)
        }
    }

    val playbackInfo: PlaybackInfo?
        get() = playerAdapter.playbackInfo
    val textTracks: List<TextTrack>?
        get() = playerAdapter.textTracks
    val isDisplayingAd: Boolean
        get() = playerAdapter.isDisplayingAd

    /**
     * Null until the controls row exists, or when its adapter is not an ArrayObjectAdapter;
     * callers then skip their row updates.
     */
    private val secondaryActionsAdapter: ArrayObjectAdapter?
        get() = (controlsRow?.secondaryActionsAdapter as? ArrayObjectAdapter)

    /**
     * True only while a first DPAD left/right press arrives with the overlay hidden; every other
     * path through onKey resets it.
     */
    var suppressShowControls = false
        private set
    private var playPauseAction: PlaybackControlsRow.PlayPauseAction? = null
    /**
     * Set by savePositionAndStopPlayback, then consumed and cleared by the next startPlayback.
     */
    private var restartPositionInSecs: Long? = null
    private var currentVideoInfo: OttVideoInfo? = null

    /**
     * Routes adapter events into the glue's overridable hooks, so the overrides below
     * (onUpdateProgress, onPreparedStateChanged) run for adapter updates.
     */
    private val adapterCallback = object : TvPlayerAdapter.Callback() {
        override fun onPlayStateChanged(adapter: PlayerAdapter) {
            onPlayStateChanged()
        }

        override fun onCurrentPositionChanged(adapter: PlayerAdapter) {
            onUpdateProgress()
        }

        override fun onBufferedPositionChanged(adapter: PlayerAdapter) {
            onUpdateBufferedProgress()
        }

        override fun onDurationChanged(adapter: PlayerAdapter) {
            onUpdateDuration()
        }

        override fun onPlayCompleted(adapter: PlayerAdapter) {
            onPlayCompleted()
        }

        override fun onPreparedStateChanged(adapter: PlayerAdapter) {
            onPreparedStateChanged()
        }

        override fun onBufferingStateChanged(adapter: PlayerAdapter, start: Boolean) {
            host?.playerCallback?.onBufferingStateChanged(start)
        }

        override fun onMetadataChanged(adapter: PlayerAdapter) {
            onMetadataChanged()
        }

        override fun onAdStarted(playerAdapter: TvPlayerAdapter) {
            // While an ad plays, seeking and every primary action except play/pause are dimmed,
            // and so is the speed action.
            isSeekEnabled = false
            for (action in listOf(skipPreviousAction, rewindAction, fastForwardAction, skipNextAction, playbackSpeedAction)) {
                action.setEnabled(false)
            }
        }

        override fun onAdFinished(playerAdapter: TvPlayerAdapter) {
            // A missing playbackInfo counts as not live, so seeking is re-enabled; only a known
            // live stream keeps it off.
            isSeekEnabled = !(playbackInfo?.isLive ?: false)
            for (action in listOf(rewindAction, fastForwardAction, playbackSpeedAction)) {
                action.setEnabled(!(playbackInfo?.isLive ?: false))
            }
            skipPreviousAction.setEnabled(playerAdapter.infoProvider.hasPreviousMedia())
            skipNextAction.setEnabled(playerAdapter.infoProvider.hasNextMedia())
        }

        override fun onSubtitlesAvailable(playerAdapter: TvPlayerAdapter) {
            // Without a secondary row there is nowhere to show the action, so the callback does
            // nothing.
            val secondaryRowAdapter = secondaryActionsAdapter ?: return
            val tracks = playerAdapter.textTracks
            if (tracks.isNullOrEmpty()) {
                secondaryRowAdapter.remove(subtitlesAction)
            } else {
                // The stored preference picks the track; a null result means subtitles off, so the
                // action index becomes 0.
                val selectedTrack = VHXApplication.preferences.getSelectedTrack(tracks.toMutableList())
                playerAdapter.selectTextTrack(selectedTrack)
                subtitlesAction.index = if (selectedTrack == null) 0 else 1
                // The indexOf guard keeps repeated callbacks from inserting the action twice.
                if (secondaryRowAdapter.indexOf(subtitlesAction) == -1)
                    secondaryRowAdapter.add(0, subtitlesAction)
            }
        }

        override fun onShouldShowLiveNotStartedMessage(playerAdapter: TvPlayerAdapter, show: Boolean) {
            listener.onShouldShowLiveNotStartedMessage(show)
        }

        override fun onGoToPreviousMediaPressed(playerAdapter: TvPlayerAdapter) {
            // Inside the first 10 s, or for live or unknown info, the press goes to the previous
            // media; otherwise it restarts. At 25,000 ms on demand it seeks to 0, and at 4,000 ms
            // it asks the listener.
            val shouldSkipToPrevious = currentPosition < MINIMUM_TIME_TO_SKIP_TO_PREVIOUS || playbackInfo?.isLive ?: true
            if (skipPreviousAction.isEnabled) {
                if (!shouldSkipToPrevious) {
                    seekTo(0)
                } else {
                    listener.onPreviousMediaAction()
                }
            }
        }

        override fun onGoToNextMediaPressed(playerAdapter: TvPlayerAdapter) {
            if (skipNextAction.isEnabled) {
                listener.onNextMediaAction()
            }
        }

        override fun onError(exception: Exception) {
            // The listener is told first and the error is logged to analytics afterwards.
            listener.onError(exception)
            AnalyticsClient.logPlaybackError()
        }
    }

    init {
        playerAdapter.callback = adapterCallback
        // The saved speed is applied before any playback starts, matching the initial index of
        // playbackSpeedAction.
        playerAdapter.playbackSpeed = VHXApplication.preferences.playbackSpeed.value
    }

    override fun onUpdateProgress() {
        // Ad progress is kept off the progress bar and out of the skip-button states.
        if (!playerAdapter.isDisplayingAd) {
            super.onUpdateProgress()
            // Enabled when a restart is possible (past 10 s and not live) or a previous item
            // exists. At 12 s on demand with no previous item it is still enabled, so a press
            // restarts the video.
            skipPreviousAction.setEnabled(
                (currentPosition > MINIMUM_TIME_TO_SKIP_TO_PREVIOUS &&
                        playbackInfo?.isLive == false) ||
                        playerAdapter.infoProvider.hasPreviousMedia()
            )
            skipNextAction.setEnabled(playerAdapter.infoProvider.hasNextMedia())

            // The duration can become known after preparation; this re-runs the prepared-state
            // logic so seeking turns on once duration > 0.
            if (!isSeekEnabled && playerAdapter.duration > 0) {
                onPreparedStateChanged()
            }
        }
    }

    override fun onPreparedStateChanged() {
        super.onPreparedStateChanged()
        if (playerAdapter.isPrepared) {
            // Seeking needs a prepared, non-live video with a positive duration; without
            // playbackInfo it stays off.
            isSeekEnabled = playerAdapter.playbackInfo?.let { !it.isLive && playerAdapter.duration > 0 } ?: false
            rewindAction.setEnabled(isSeekEnabled)
            fastForwardAction.setEnabled(isSeekEnabled)
            skipPreviousAction.setEnabled(playerAdapter.infoProvider.hasPreviousMedia())
            skipNextAction.setEnabled(playerAdapter.infoProvider.hasNextMedia())
        } else {
            isSeekEnabled = false
            // When the adapter is unprepared, the seek provider is cleared and every seek and skip
            // action is dimmed.
            seekProvider = null
            skipPreviousAction.setEnabled(false)
            rewindAction.setEnabled(false)
            fastForwardAction.setEnabled(false)
            skipNextAction.setEnabled(false)
        }
    }

    override fun getTitle() = playerAdapter.playbackInfo?.videoTitle
    override fun getSubtitle() = playerAdapter.playbackInfo?.videoDescription

    override fun onCreateRowPresenter() = CenteredFocusPlaybackTransportRowPresenter()

    /**
     * Final order is skip previous, rewind, play/pause (added by super), fast forward, skip next,
     * which puts play/pause in the middle of five.
     */
    override fun onCreatePrimaryActions(primaryActionsAdapter: ArrayObjectAdapter?) {
        if (primaryActionsAdapter == null) {
            return
        }

        primaryActionsAdapter.add(skipPreviousAction)
        primaryActionsAdapter.add(rewindAction)
        super.onCreatePrimaryActions(primaryActionsAdapter)
        // Assumes super appended play/pause as the last item; the cast throws if it did not.
        playPauseAction = primaryActionsAdapter[primaryActionsAdapter.size() - 1] as PlaybackControlsRow.PlayPauseAction
        primaryActionsAdapter.add(fastForwardAction)
        primaryActionsAdapter.add(skipNextAction)
    }

    override fun onDetachedFromHost() {
        super.onDetachedFromHost()
        for (callback in playerCallbacks) {
            // Each player callback still registered is detached when the host goes away.
            removePlayerCallback(callback)
        }
    }

    override fun onActionClicked(action: Action?) {
        // A disabled rewind or fast-forward yields null from takeIf and cannot match, so the click
        // falls through to super. The secondary actions match only while they are in the secondary
        // row.
        when (action) {
            rewindAction.takeIf { it.isEnabled } -> rewind()
            fastForwardAction.takeIf { it.isEnabled } -> fastForward()
            takeIfInSecondaryRow(subtitlesAction) -> listener.onSubtitlesAction()
            takeIfInSecondaryRow(playbackSpeedAction) -> listener.onPlaybackSpeedAction()
            else -> super.onActionClicked(action)
        }
    }

    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        // With the overlay hidden, left/right seek directly without bringing up the controls
        if (!host.isControlsOverlayVisible && setOf(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_LEFT).contains(keyCode)) {
            // Only the first key-down is marked and left unconsumed. Repeated downs fall through
            // to super, and key-up seeks through the adapter directly, without rewind()'s
            // isSeekEnabled check.
            when (event?.action) {
                KeyEvent.ACTION_DOWN -> if (event.repeatCount == 0) {
                    suppressShowControls = true
                    return false
                }

                KeyEvent.ACTION_UP -> when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_LEFT -> playerAdapter.rewind()
                    KeyEvent.KEYCODE_DPAD_RIGHT -> playerAdapter.fastForward()
                }
            }
        }
        suppressShowControls = false
        return super.onKey(v, keyCode, event)
    }

    /**
     * The enabled state is stored as icon alpha: 255 is full and 80 is dimmed. The icon is
     * reassigned so the action sees the change, and this happens only when the state actually
     * flips.
     */
    private fun Action.setEnabled(enabled: Boolean) {
        if (isEnabled != enabled) {
            val icon = icon
            icon.alpha = if (enabled) 255 else 80
            this.icon = icon
        }
    }

    /**
     * Any alpha other than 255 reads as disabled, including an icon's own initial alpha.
     */
    private val Action.isEnabled: Boolean
        get() = icon.alpha == 255

    /**
     * Unlike the key-up path in onKey, this wrapper respects isSeekEnabled.
     */
    fun rewind() {
        if (isSeekEnabled) {
            playerAdapter.rewind()
        }
    }

    fun fastForward() {
        if (isSeekEnabled) {
            playerAdapter.fastForward()
        }
    }

    /**
     * An out-of-range index such as -1 gives a null track, which turns subtitles off and stores a
     * null language code. The whole call is skipped if no track list exists yet.
     */
    fun selectTextTrack(index: Int) {
        val tracks = textTracks ?: return
        val track = tracks.getOrNull(index)

        VHXApplication.preferences.setTextTrackId(track?.languageCode)
        playerAdapter.selectTextTrack(track)
        this.subtitlesAction.index = if (track == null) 0 else 1

        secondaryActionsAdapter?.let {
            val subtitlesActionIndex = it.indexOf(subtitlesAction)
            if (subtitlesActionIndex > -1) {
                // Rebinds just the subtitles cell so its on/off icon redraws.
                it.notifyArrayItemRangeChanged(subtitlesActionIndex, 1)
            }
        }
    }

    fun setPlaybackSpeed(speed: Float) {
        playerAdapter.playbackSpeed = speed
        // The index is derived the same way as in the action's initializer, so the icon and label
        // follow the speed.
        playbackSpeedAction.index = PlaybackSpeed.indexOf(speed)
        // Notify adapter that the data has changed so the label is also updated.
        secondaryActionsAdapter?.apply {
            notifyArrayItemRangeChanged(indexOf(playbackSpeedAction), 1)
        }
    }

    /**
     * On an IO thread, copies the video with a play state at the saved restart second. With
     * nothing saved the callable returns null, which RxJava 2 signals as an error, and
     * onErrorReturn then falls back to the original info. The caller owns the returned Disposable.
     */
    fun startPlayback(ottVideoInfo: OttVideoInfo, block: (PlaybackInfo.Builder.() -> Unit)? = null): Disposable {
        return Single.fromCallable {
            restartPositionInSecs?.let {
                ottVideoInfo.copy(playState = PlayState(ottVideoInfo.id, it))
            }
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .onErrorReturn { ottVideoInfo }
            .subscribe { videoInfo, _ ->
                restartPositionInSecs = null
                currentVideoInfo = videoInfo

                // Live videos get no speed action, and the action is re-added for on-demand videos
                // only if it is absent.
                if (videoInfo.isLiveVideo) {
                    secondaryActionsAdapter?.remove(playbackSpeedAction)
                } else if (secondaryActionsAdapter?.indexOf(playbackSpeedAction) == -1) {
                    secondaryActionsAdapter?.add(playbackSpeedAction)
                }

                playerAdapter.startPlayback(videoInfo, block)
            }
    }

    fun savePositionAndStopPlayback() {
        // Converts milliseconds to whole seconds, so 95,400 ms becomes 95. A negative position
        // leaves any earlier saved value in place.
        val secs = TimeUnit.MILLISECONDS.toSeconds(currentPosition)
        if (secs >= 0) {
            restartPositionInSecs = secs
        }
        playerAdapter.stopPlayback()
    }

    /**
     * Returns null unless an earlier startPlayback has delivered its video info and a restart
     * position has been saved since.
     */
    fun restorePositionAndStartPlayback(): Disposable? {
        return currentVideoInfo?.let {
            if (restartPositionInSecs != null)
                startPlayback(it)
            else
                null
        }
    }

    /**
     * Row presenter that defaults focus to the middle action (play/pause, given the primary
     * order), shows the glue's title and subtitle, and routes row keys to onKey.
     */
    inner class CenteredFocusPlaybackTransportRowPresenter : PlaybackTransportRowPresenter() {
        init {
            // Make the control bar focus its middle action by default
            try {
                // javaClass is this inner class, so its superclass, PlaybackTransportRowPresenter,
                // is where the private field is looked up. Any reflection failure is only logged,
                // and focus keeps leanback's default.
                val mPlaybackControlsPresenterField: Field? =
                    javaClass.superclass?.getDeclaredField("mPlaybackControlsPresenter")
                mPlaybackControlsPresenterField?.isAccessible = true
                val method = Class.forName("androidx.leanback.widget.ControlBarPresenter").run {
                    return@run getDeclaredMethod("setDefaultFocusToMiddle", Boolean::class.java)
                }
                method.isAccessible = true
                method.invoke(mPlaybackControlsPresenterField?.get(this), true)
            } catch (e: Exception) {
                debugLog("Unable to center focus", e)
            }

            // The title and subtitle are read from the glue, i.e. from playbackInfo's video title
            // and description, each time the description is bound.
            val descriptionPresenter = object : AbstractDetailsDescriptionPresenter() {
                override fun onBindDescription(viewHolder: AbstractDetailsDescriptionPresenter.ViewHolder, item: Any) {
                    viewHolder.title.text = this@TvPlaybackControlGlue.title
                    viewHolder.subtitle.text = this@TvPlaybackControlGlue.subtitle
                }
            }
            setDescriptionPresenter(descriptionPresenter)
        }

        override fun onBindRowViewHolder(vh: RowPresenter.ViewHolder, item: Any) {
            super.onBindRowViewHolder(vh, item)

            // Live streams hide the progress bar and time labels. Views are recycled, so the
            // non-live branch must make them visible again explicitly.
            if (this@TvPlaybackControlGlue.playbackInfo?.isLive == true) {
                vh.view.findViewById<View?>(R.id.playback_progress)?.visibility = View.GONE
                vh.view.findViewById<View?>(R.id.current_time)?.visibility = View.GONE
                vh.view.findViewById<View?>(R.id.total_time)?.visibility = View.GONE
                vh.view.findViewById<View?>(R.id.separate_time)?.visibility = View.GONE
            } else {
                vh.view.findViewById<View?>(R.id.playback_progress)?.visibility = View.VISIBLE
                vh.view.findViewById<View?>(R.id.current_time)?.visibility = View.VISIBLE
                vh.view.findViewById<View?>(R.id.total_time)?.visibility = View.VISIBLE
                vh.view.findViewById<View?>(R.id.separate_time)?.visibility = View.VISIBLE
            }

            // Installs the glue as the row's key listener so onKey sees presses on the controls;
            // unbinding removes it again.
            vh.setOnKeyListener(this@TvPlaybackControlGlue)
        }

        override fun onUnbindRowViewHolder(vh: RowPresenter.ViewHolder) {
            super.onUnbindRowViewHolder(vh)
            vh.setOnKeyListener(null)
        }
    }

    /**
     * Returns the action only while it sits in the secondary row, otherwise null, which a when
     * branch never matches for a non-null action.
     */
    private fun takeIfInSecondaryRow(action: Action) = action.takeIf { secondaryActionsAdapter?.indexOf(it) ?: -1 >= 0 }

    companion object {
        /**
         * Milliseconds, compared against currentPosition: 10 s decides between restarting and
         * going to the previous item.
         */
        private const val MINIMUM_TIME_TO_SKIP_TO_PREVIOUS = 10_000L
    }
}
