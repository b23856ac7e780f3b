/*
 * Builds the video player overlay and turns each State snapshot into what the overlay shows, while
 * passing taps and seek-bar drags back to one PlayerControlsListener. The host calls
 * setPlayerControlsListener, then calls setState again and again; each call redraws the overlay
 * from that snapshot. setState hands the per-action buttons to updateControlsViews and keeps the
 * last thumbnail URL in the image view's tag, so it loads an image only when the URL changes.
 * Until a listener is set, or after it is set to null, every user event is dropped because each
 * callback uses a safe call.
 */
package tv.vhx.video.player

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.mediarouter.app.MediaRouteButton
import com.valrebex.player.controls.ContinuousPopupView
import com.valrebex.player.ott.live.OttLiveStreamManager
import com.valrebex.player.ott.models.Thumbnail
import com.valrebex.player.ott.models.video.Duration
import tv.vhx.R
import tv.vhx.extension.setViewCutoutInsetListener
import tv.vhx.extension.toHtml
import tv.vhx.util.imaging.ImageHelper
import tv.vhx.util.imaging.loadImage
import tv.vhx.video.VideoErrorView
import java.util.concurrent.TimeUnit

class PlayerView : ConstraintLayout {
    /**
     * Set only through setPlayerControlsListener; all forwarding below goes through safe calls, so
     * a null value silently drops events.
     */
    private var playerControlsListener: PlayerControlsListener? = null
    private val seekBarListener = object : SeekBar.OnSeekBarChangeListener {
        // Only user drags report onSeeking; setState writes progress in code, and without this
        // check every state push would echo back as a seek.
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            if (fromUser) {
                playerControlsListener?.onSeeking(progress)
            }
        }
        override fun onStartTrackingTouch(seekBar: SeekBar) {}
        // Reports the final position when the finger lifts, in the seek bar's own units, which
        // setState sets to whole seconds.
        override fun onStopTrackingTouch(seekBar: SeekBar) {
            playerControlsListener?.onFinishSeeking(seekBar.progress)
        }
    }

    private val playButton: TextView
    private val subtitleButton: TextView
    private val backwardButton: TextView
    private val skipPreviousButton: TextView
    private val skipNextButton: TextView
    private val forwardButton: TextView
    private val seekBar: SeekBar
    private val timeLabelView: TextView
    private val controlsGradient: ImageView
    private val continuousPopupView: ContinuousPopupView
    val continuousPopupContainer: FrameLayout
    private val fullScreenButton: TextView
    private val loadingSpinner: ProgressBar
    val controlsContainer: ConstraintLayout
    val navigationButtonsGroup: Group
    private val centerControlsContainer: ConstraintLayout
    private val bottomControlsContainer: ConstraintLayout
    private val bottomButtonsContainer: LinearLayout
    private val videoErrorView: VideoErrorView
    private val videoThumbnail: ImageView
    val videoContainer: FrameLayout
    val castMediaButton: MediaRouteButton
    private val liveIndicatorView: View
    private val liveIndicatorDot: View
    private val blockingView: View
    private val blockingMessage: TextView
    private val castMediaButtonContainer: FrameLayout
    private val playbackPreferencesButton: TextView

    constructor(context: Context) : this(context, null)

    /**
     * The layout must be inflated into this view before the lookups below, or findViewById finds
     * none of these ids and the non-null fields cannot be filled.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        View.inflate(context, R.layout.player_view, this)
        playButton = findViewById(R.id.play_button)
        subtitleButton = findViewById(R.id.btn_subtitle)
        backwardButton = findViewById(R.id.btn_backward)
        skipPreviousButton = findViewById(R.id.btn_skip_previous)
        skipNextButton = findViewById(R.id.btn_skip_next)
        forwardButton = findViewById(R.id.btn_forward)
        seekBar = findViewById(R.id.seek_bar)
        timeLabelView = findViewById(R.id.tv_time_label)
        controlsGradient = findViewById(R.id.controls_gradient)
        continuousPopupView = findViewById(R.id.continuous_popup)
        continuousPopupContainer = findViewById(R.id.continuous_popup_container)
        fullScreenButton = findViewById(R.id.btn_full_screen)
        loadingSpinner = findViewById(R.id.buffering_progress_bar)
        controlsContainer = findViewById(R.id.controls_container)
        navigationButtonsGroup = findViewById(R.id.navigation_buttons_group)
        centerControlsContainer = findViewById(R.id.center_controls_container)
        bottomControlsContainer = findViewById(R.id.bottom_controls_container)
        bottomButtonsContainer = findViewById(R.id.bottom_buttons_container)
        videoErrorView = findViewById(R.id.video_error_view)
        videoThumbnail = findViewById(R.id.video_thumbnail)
        videoContainer = findViewById(R.id.video_wrapper)
        castMediaButton = findViewById(R.id.media_route_button)
        liveIndicatorView = findViewById(R.id.live_indicator_view)
        liveIndicatorDot = findViewById(R.id.live_indicator_icon)
        blockingView = findViewById(R.id.blocking_view)
        blockingMessage = findViewById(R.id.blocking_message_textview)
        castMediaButtonContainer = findViewById(R.id.media_route_container)
        playbackPreferencesButton = findViewById(R.id.btn_playback_preferences)

        seekBar.setOnSeekBarChangeListener(seekBarListener)
        playButton.setOnClickListener {
            playerControlsListener?.onPlayPausePressed()
        }
        skipNextButton.setOnClickListener {
            playerControlsListener?.onSkipNextPressed()
        }
        skipPreviousButton.setOnClickListener {
            playerControlsListener?.onSkipPreviousPressed()
        }
        forwardButton.setOnClickListener {
            playerControlsListener?.onForwardPressed()
        }
        backwardButton.setOnClickListener {
            playerControlsListener?.onBackwardPressed()
        }
        fullScreenButton.setOnClickListener {
            playerControlsListener?.onFullScreenPressed()
        }
        subtitleButton.setOnClickListener {
            playerControlsListener?.onSubtitlePressed()
        }
        videoErrorView.setActionPressed { errorType ->
            playerControlsListener?.onErrorButtonPressed(errorType)
        }
        // Tells the listener about the tap first, then clicks the popup's dismiss button in code,
        // so the popup runs its own dismiss handling after the tap is reported.
        continuousPopupView.setOnClickListener {
            playerControlsListener?.onContinuousPopupPressed()
            continuousPopupView.dismissButton.callOnClick()
        }
        continuousPopupView.setOnDismissListener {
            playerControlsListener?.onContinuousPopupDismissPressed()
        }
        playbackPreferencesButton.setOnClickListener {
            playerControlsListener?.onPlaybackSettingsPressed()
        }

        // Runs once, at construction, after the views it touches have been looked up.
        applyWindowInsetsListeners()
    }

    /**
     * Only these four views get the cutout inset handling of the setViewCutoutInsetListener
     * extension; other children are left alone.
     */
    private fun applyWindowInsetsListeners() {
        centerControlsContainer.setViewCutoutInsetListener()
        bottomControlsContainer.setViewCutoutInsetListener()
        continuousPopupView.setViewCutoutInsetListener()
        playbackPreferencesButton.setViewCutoutInsetListener()
    }

    /**
     * Replaces any earlier listener; passing null detaches it.
     */
    fun setPlayerControlsListener(listener: PlayerControlsListener?) {
        playerControlsListener = listener
    }

    /**
     * HUD, gradient, navigation group and spinner follow the state even when there is an error.
     * When error is non-null, only the error view is updated, and thumbnail, buttons, popup, seek
     * bar and live views keep what an earlier call set.
     */
    fun setState(state: State) {
        controlsGradient.isVisible = state.showHUD
        navigationButtonsGroup.isVisible = state.showHUD
        bottomControlsContainer.isVisible = state.showHUD
        loadingSpinner.isVisible = state.isLoading

        if (state.error != null) {
            videoErrorView.showAs(state.error)
        } else {
            videoErrorView.isGone = true
            videoThumbnail.isVisible = state.showThumbnail

            // Prefers the medium thumbnail and falls back to small; the result is null when there
            // is no thumbnail or neither size is set.
            val url = state.thumbnail?.medium ?: state.thumbnail?.small
            // The tag caches the last URL. For example, a first call with URL u finds tag null,
            // stores u and loads it, and a second call with u skips the reload. A change to null
            // clears the image.
            if (videoThumbnail.tag != url) {
                videoThumbnail.tag = url
                if (url != null) {
                    videoThumbnail.loadImage(url)
                } else {
                    videoThumbnail.setImageDrawable(null)
                }
            }

            updateControlsViews(state)
            if (state.continuousPopupInfo != null) {
                continuousPopupContainer.isVisible = true
                continuousPopupView.setTitle(state.continuousPopupInfo.title)
                continuousPopupView.setDescription(state.continuousPopupInfo.description)

                ImageHelper.load(continuousPopupView.thumbnailImageView, state.continuousPopupInfo.thumbnailURL)
                // The singular string is used only when remainingTime is exactly 1; 0, 2 and any
                // other value use the plural string.
                val remainingTimeResId = if (state.continuousPopupInfo.remainingTime == 1) R.string.video_player_continuous_playback_remaining_time_text else R.string.video_player_continuous_playback_remaining_time_plural_text

                val remainingTimeStringFormat = resources.getString(remainingTimeResId)
                // The count is passed as a string. With remainingTime 5 and the plural format, the
                // format is filled with "5".
                val remainingTimeString = String.format(remainingTimeStringFormat, state.continuousPopupInfo.remainingTime.toString())
                // The plain message, a space, and then the remaining-time text wrapped in a strong
                // tag and run through toHtml, so only the time part is styled bold.
                val messageString = TextUtils.concat(resources.getString(R.string.video_player_continuous_playback_message_text), " ", "<strong>%s</strong>".format(remainingTimeString).toHtml())
                continuousPopupView.descriptionTextView.text = messageString
            } else {
                continuousPopupContainer.isVisible = false
            }

            // Max and progress are whole seconds from Duration, and secondary progress is the
            // buffered position converted from milliseconds. For example, 90500 ms becomes 90,
            // since toSeconds truncates.
            seekBar.apply {
                max = state.videoDuration.seconds.toInt()
                progress = state.currentTime.seconds.toInt()
                secondaryProgress = TimeUnit.MILLISECONDS.toSeconds(state.bufferedPosition).toInt()
                isVisible = state.showSeekBar
            }
            timeLabelView.apply {
                // An empty label hides the time view even when the seek bar is shown.
                isVisible = state.showSeekBar && state.timeLabel.isNotEmpty()
                text = state.timeLabel
            }

            // The blocking overlay depends only on whether a message exists; the text is assigned
            // even when it is null.
            blockingView.isVisible = state.liveEventMessage != null
            blockingMessage.text = state.liveEventMessage
            // The indicator and its activated dot both depend only on the live event being Ready;
            // any other event or null hides the indicator and deactivates the dot.
            liveIndicatorView.isVisible = state.liveEvent is OttLiveStreamManager.LiveEvent.Ready
            liveIndicatorDot.isActivated = state.liveEvent is OttLiveStreamManager.LiveEvent.Ready

            playbackPreferencesButton.isVisible = state.showPreferencesButton

            // While the continuous popup is shown, the seek bar and bottom controls stay visible
            // regardless of the HUD state.
            if (continuousPopupContainer.isVisible) {
                // This block has to stay after the showHUD and showSeekBar assignments above;
                // placed earlier, those lines would hide the views again.
                seekBar.isVisible = true
                bottomControlsContainer.isVisible = true
            }
        }
    }

    /**
     * A button is visible only when its action is a key in actions, and the mapped Boolean is its
     * enabled flag. Because the map holds non-null Booleans, the elvis default only applies to
     * absent keys, whose buttons are hidden anyway.
     */
    private fun updateControlsViews(state: State) {
        val actions = state.actions
        playButton.apply {
            isVisible = PlayerAdapter.Action.PlayPause in actions.keys
            isEnabled = actions[PlayerAdapter.Action.PlayPause] ?: true
        }

        // The when is used as an expression, so it must cover every PlaybackState; a new constant
        // will not compile until it is handled here. Only PLAYING shows the pause icon.
        val playDrawable = when (state.playbackState) {
            PlaybackState.PLAYING ->
                ContextCompat.getDrawable(context, R.drawable.ic_controls_pause)
            PlaybackState.IDLE, PlaybackState.READY, PlaybackState.ENDED, PlaybackState.PAUSED ->
                ContextCompat.getDrawable(context, R.drawable.ic_controls_play)
        }
        // The icon goes in the top slot, above the button's text, and the text label below follows
        // the same PLAYING test.
        playButton.setCompoundDrawablesWithIntrinsicBounds(null, playDrawable, null, null)
        playButton.setText(if (state.playbackState == PlaybackState.PLAYING) R.string.video_player_pause_button else R.string.video_player_play_button)

        backwardButton.apply {
            isVisible = PlayerAdapter.Action.Rewind in actions.keys
            isEnabled = actions[PlayerAdapter.Action.Rewind] ?: true
        }
        forwardButton.apply {
            isVisible = PlayerAdapter.Action.Forward in actions.keys
            isEnabled = actions[PlayerAdapter.Action.Forward] ?: true
        }
        skipNextButton.apply {
            isVisible = PlayerAdapter.Action.SkipNext in actions.keys
            isEnabled = actions[PlayerAdapter.Action.SkipNext] ?: true
        }
        skipPreviousButton.apply {
            isVisible = PlayerAdapter.Action.SkipPrevious in actions.keys
            isEnabled = actions[PlayerAdapter.Action.SkipPrevious] ?: true
        }
        fullScreenButton.apply {
            isVisible = PlayerAdapter.Action.FullScreen in actions.keys
            isEnabled = actions[PlayerAdapter.Action.FullScreen] ?: true
            // The selected state mirrors fullscreen, apart from the enabled flag that comes from
            // actions.
            isSelected = state.isFullscreen
        }
        subtitleButton.apply {
            isVisible = PlayerAdapter.Action.Subtitles in actions.keys
            // For subtitles, the mapped value drives the selected state rather than the enabled
            // state, so the button stays clickable.
            isSelected = actions[PlayerAdapter.Action.Subtitles] ?: true
        }
        castMediaButtonContainer.apply {
            // The container's visibility depends on the ChromeCast key. The button inside is
            // enabled only when that key maps to true; an absent key gives false, not true as for
            // the other actions.
            isVisible = PlayerAdapter.Action.ChromeCast in actions.keys
            castMediaButton.isEnabled = actions[PlayerAdapter.Action.ChromeCast] ?: false
        }
    }

    /**
     * An immutable snapshot that setState redraws from. The defaults describe the first load:
     * spinner on, thumbnail shown, HUD, seek bar and preferences button hidden, and no actions, so
     * every action button starts hidden.
     */
    data class State(
        val thumbnail: Thumbnail? = null,
        val showThumbnail: Boolean = true,
        val showHUD: Boolean = false,
        val isLoading: Boolean = true,
        val isFullscreen: Boolean = false,
        val playbackState: PlaybackState = PlaybackState.IDLE,
        val actions: Map<PlayerAdapter.Action, Boolean> = mapOf(),
        val showSeekBar: Boolean = false,
        val videoDuration: Duration = Duration.UNKNOWN,
        val currentTime: Duration = Duration.UNKNOWN,
        val bufferedPosition: Long = 0L,
        val timeLabel: String = "",
        val error: VideoErrorView.ErrorType? = null,
        val continuousPopupInfo: ContinuousPopupInfo? = null,
        val liveEvent: OttLiveStreamManager.LiveEvent? = null,
        val liveEventMessage: CharSequence? = null,
        val showPreferencesButton: Boolean = false
    )

    /**
     * Only PLAYING changes the play button, to the pause icon and text; all other values show
     * play.
     */
    enum class PlaybackState {
        IDLE,
        READY,
        PLAYING,
        PAUSED,
        ENDED
    }
}
