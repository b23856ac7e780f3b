/*
 * Plays a video on TV inside a leanback playback fragment. The view model emits video info, and a
 * control glue drives a TvPlayerAdapter inside the video frame. Playback follows the lifecycle:
 * onResume subscribes to the video stream and resumes the glue, and onStop clears every
 * subscription and saves the position. When a video ends, the fragment either shows an Up Next row
 * with a ten-second countdown or pops itself, and ids left behind are kept on a stack for the
 * previous action. Player errors lead to a concurrent-viewing dialog, a permission refresh and
 * access gate, a subtitle or DRM retry, or closing with a toast.
 */
package tv.vhx.tv.player

import android.graphics.Color
import android.media.MediaCodec
import android.os.Bundle
import android.os.CountDownTimer
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.fragment.app.viewModels
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.app.PlaybackSupportFragment
import androidx.leanback.app.PlaybackSupportFragmentGlueHost
import androidx.leanback.media.PlaybackGlue
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ClassPresenterSelector
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.PlaybackTransportRowPresenter
import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.ott.live.OttLiveStreamPlaybackFailedException
import com.valrebex.player.ott.models.video.OttStreamProvider
import com.valrebex.player.ott.models.video.OttVideoInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import java.util.ArrayList
import java.util.Stack
import kotlin.math.max
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.controllers.access.AccessController
import tv.vhx.dialog.showTvConcurrentViewingDialog
import tv.vhx.dialog.showTvManageDevicesDialog
import tv.vhx.dialog.showCryptoError
import tv.vhx.dialog.getSubscriptionExpiredDialog
import tv.vhx.extension.addToContainer
import tv.vhx.extension.children
import tv.vhx.extension.errorResponse
import tv.vhx.extension.isForbiddenException
import tv.vhx.extension.popBackStackAllowingStateLoss
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.tv.adapter.CardItemDiffCallback
import tv.vhx.tv.adapter.TypedArrayAdapter
import tv.vhx.tv.home.KeyEventDispatcher
import tv.vhx.tv.home.OttDialog
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.tv.presenter.CardPresenter.CardItem
import tv.vhx.tv.presenter.ItemsRowPresenter
import tv.vhx.ui.access.AuthGateFragment
import tv.vhx.ui.access.GateFragment
import tv.vhx.ui.access.RoadblockGateFragment
import tv.vhx.ui.access.SubscriptionGateFragment
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.Branded
import tv.vhx.util.download.isSubtitlesRelated

/**
 * Implements KeyEventDispatcher so a host can pass key events to dispatch; a false result leaves
 * the event to normal handling.
 */
class TvPlaybackFragment : PlaybackSupportFragment(), KeyEventDispatcher {
    /**
     * Card adapter behind the Up Next row; showUpNextRow replaces its items, and the countdown
     * only keeps running while its first card stays selected.
     */
    private val upNextAdapter = TypedArrayAdapter<CardItem>(CardPresenter.getInstance())

    /**
     * Lazy, so one row instance is shared: indexOf finds it, loadVideo removes it and
     * showUpNextRow adds it back.
     */
    private val upNextListRow by lazy {
        ListRow(HeaderItem(0, VHXApplication.getString(R.string.item_details_tabs_up_next_text)), upNextAdapter)
    }

    /**
     * Ids of videos left through loadVideo; a non-empty stack enables the previous action, and
     * popping reloads through the model directly, so going back never pushes again.
     */
    private val videoHistoryBackStack = Stack<Long>()
    /**
     * Holds subscriptions for video info, playback starts, the permission refresh and device
     * revocation; onStop clears it, which drops any work still in flight.
     */
    private val disposables = CompositeDisposable()
    /**
     * Created once in setupTransportControls and reused afterward; it is null until the view
     * exists, so every use goes through a safe call.
     */
    private var playbackControlsGlue: TvPlaybackControlGlue? = null
    /**
     * Set when an access gate is opened; onHiddenChanged reads and resets it once this fragment is
     * shown again.
     */
    private var waitingGateResult: Boolean = false
    /**
     * Non-null while an Up Next countdown runs; the selection listener nulls it when focus leaves
     * the first Up Next card.
     */
    private var upNextCountDown: CountDownTimer? = null
    /**
     * Kept so the concurrent-viewing dialog can be shown again after the manage-devices dialog is
     * cancelled, and dismissed when revocation starts.
     */
    private var concurrentViewingDialog: OttDialog? = null
    /**
     * Latch that stays true after a trigger seek until both triggers fall below the off threshold,
     * so holding a trigger seeks only once.
     */
    private var gamepadTriggerPressed = false

    /**
     * The view model factory reads the arguments written by the companion invoke.
     */
    private val model by viewModels<TvPlaybackViewModel> { TvPlaybackViewModel.Factory(arguments) }

    /**
     * Looked up in the activity, not in this fragment's view, so it is null when the fragment is
     * detached or the activity layout lacks the id.
     */
    private val liveNotStartedView: TextView?
        get() = activity?.findViewById(R.id.tv_live_message)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        backgroundType = BG_LIGHT
        // Clicks act only on cards in the Up Next row; they go through loadVideo, so the current
        // video is kept for the previous action.
        setOnItemViewClickedListener(OnItemViewClickedListener { _, item, _, row ->
            if ((row as? ListRow)?.adapter == upNextAdapter) {
                (item as? CardItem.Item)?.let { loadVideo(it.itemContext.item.id) }
            }
        })
        // Registered in onCreate with this fragment as owner, so results from dialogs shown in
        // childFragmentManager reach it.
        setFragmentResultListeners()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The wrapper layout is returned as the fragment's view, and the leanback view from super
        // is nested inside its container frame.
        val containerView = inflater.inflate(R.layout.fragment_tv_playback, container, false)
        val view = super.onCreateView(inflater, container, savedInstanceState)

        // Places a large progress bar just below the playback controls dock
        view?.findViewById<View>(R.id.playback_controls_dock)?.let { playbackDock ->
            (view as? ViewGroup)?.let {
                // Returns -1 if the dock is not a direct child; max below turns any negative index
                // into 0.
                val index = it.indexOfChild(playbackDock)
                val progressBar = ProgressBar(it.context, null, android.R.attr.progressBarStyleLarge).apply {
                    layoutParams = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER
                    )
                    visibility = View.INVISIBLE
                }

                // Inserting one slot before the dock's predecessor places the bar earlier in child
                // order, so it is drawn under the views after it; for example, with the dock at 3
                // the bar goes to 2 and the dock moves to 4.
                it.addView(progressBar, max(0, index - 1))
                // Leanback's progress bar manager now shows and hides this bar, which starts
                // invisible.
                progressBarManager.setProgressBarView(progressBar)
            }
        }

        // If the container id is missing, the leanback view is never attached and only the wrapper
        // is shown.
        containerView.findViewById<FrameLayout>(R.id.tv_playback_fragment_container)?.addView(view)

        return containerView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run after super.onViewCreated, because it looks up video_frame in the created view.
        setupTransportControls()
        (adapter as? ArrayObjectAdapter)?.presenterSelector?.let { presenterSelector ->
            (presenterSelector as? ClassPresenterSelector)?.addClassPresenter(
                ListRow::class.java, ItemsRowPresenter.getInstance()
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // The screen stays on only between onResume and onPause.
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Subscribes again on every resume, because onStop cleared the previous subscription; each
        // emitted video info restarts playback through videoInfoConsumer.
        model.videoInfoObservable
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(videoInfoConsumer, throwableConsumer)
            .addToContainer(disposables)
        // Skipped while the glue is already playing; the returned subscription goes into
        // disposables so onStop cancels it.
        playbackControlsGlue?.takeUnless { it.isPlaying }?.restorePositionAndStartPlayback()?.addTo(disposables)
    }

    override fun onPause() {
        super.onPause()
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Stops auto-advance while paused, and the title reset removes the stale remaining-time
        // text from the header.
        upNextCountDown?.cancel()
        setUpNextRowTitle(VHXApplication.getString(R.string.item_details_tabs_up_next_text))
    }

    override fun onStop() {
        super.onStop()
        // clear, not dispose, so the same container accepts new subscriptions on the next
        // onResume.
        disposables.clear()
        // Paired with restorePositionAndStartPlayback in onResume.
        playbackControlsGlue?.savePositionAndStopPlayback()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Only reacts when a gate from showIasGateIfPossible was opened; the flag is reset first
        // so later visibility changes do nothing.
        if (!hidden && waitingGateResult) {
            waitingGateResult = false
            val itemContext = model.itemContext

            // Access is checked again after the gate: if it passes, the current item restarts and
            // every Up Next card is rebound.
            if (itemContext != null && AccessController.canWatch(itemContext)) {
                startPlayback(itemContext.item)
                upNextAdapter.notifyItemRangeChanged(0, upNextAdapter.size())
            } else {
                // No item context or still no access: the player closes without a toast.
                finishFragment()
            }
        }
    }

    override fun setControlsOverlayAutoHideEnabled(enabled: Boolean) {
        // super is called only when the value actually changes, so repeated calls with the same
        // value do nothing.
        if (enabled != isControlsOverlayAutoHideEnabled) {
            super.setControlsOverlayAutoHideEnabled(enabled)
        }
    }

    private fun setupTransportControls() {
        // Without a video_frame in the view, unrecoverableError closes the fragment with a toast.
        view?.findViewById<FrameLayout>(R.id.video_frame)?.let { videoFrame ->
            val hostAdapter = TvPlayerAdapter(videoFrame, playbackControlsInfoProvider)

            // The elvis keeps any existing glue; only a newly built glue gets the callback, host
            // and settings below.
            playbackControlsGlue = playbackControlsGlue
                ?: TvPlaybackControlGlue(videoFrame, playbackControlsListener, hostAdapter).apply {
                    addPlayerCallback(playerCallback)
                    // The host links the glue to this fragment's controls row and overlay.
                    host = PlaybackSupportFragmentGlueHost(this@TvPlaybackFragment)
                    host.isControlsOverlayAutoHideEnabled = true
                    (playbackRowPresenter as? PlaybackTransportRowPresenter)?.apply {
                        setSecondaryProgressColor(Color.BLUE)
                    }

                    // Leanback's PlaybackGlue starts playing once the player reports it is
                    // prepared.
                    playWhenPrepared()
                }
        } ?: unrecoverableError()
    }

    private fun subtitlesPressed() {
        // Both the playback info's track list and the glue's text tracks must be present, or no
        // picker is shown.
        playbackControlsGlue?.playbackInfo?.textTracks?.let { playbackTextTracks ->
            playbackControlsGlue?.textTracks?.let { textTracks ->
                val resumePlayback = playbackControlsGlue?.isPlaying == true

                // Paused while the picker is open; resumePlayback makes the dismiss handler
                // restart playback only if it was playing before.
                if (resumePlayback) playbackControlsGlue?.pause()

                // The picker lists each label once.
                val tracks = textTracks.map { it.label }.distinct().toTypedArray()

                // The stored text-track preference is resolved against the track list, with the
                // first closed-caption track as the default.
                val defaultSub = textTracks.find { it.isClosedCaption }
                // Index of the first track whose language code matches that id, or -1 when none
                // does.
                val selectedTextTrackIndex = textTracks.indexOfFirst {
                    it.languageCode == VHXApplication.preferences.getTextTrackId(playbackTextTracks, defaultSub)
                }

                val subFragment = TvSubtitlePickerFragment().apply {
                    arguments = Bundle().apply {
                        putInt("current_text_track_index", selectedTextTrackIndex)
                        putStringArrayList("text_track_array", ArrayList(tracks.toList()))
                    }
                    // The chosen track goes straight to the glue.
                    subtitleSelectedListener = { selectedTrack ->
                        playbackControlsGlue?.selectTextTrack(selectedTrack)
                    }
                    setOnDismissListener { subtitlesDismissed(resumePlayback) }
                }

                // Added through the parent manager into guided_step_picker_container, so the
                // picker sits next to this fragment, not inside it.
                GuidedStepSupportFragment.add(parentFragmentManager, subFragment, R.id.guided_step_picker_container)
            }
        }
    }

    private fun playbackSpeedPressed() {
        // Same pause-and-resume pattern as the subtitle picker.
        val resumePlayback = playbackControlsGlue?.isPlaying == true

        if (resumePlayback) playbackControlsGlue?.pause()

        val speedFragment = TvPlaybackSpeedPickerFragment().apply {
            // The chosen speed is applied to the glue and also saved in the preferences.
            playbackSpeedSelectedListener = { selectedSpeed ->
                playbackControlsGlue?.setPlaybackSpeed(selectedSpeed.value)
                VHXApplication.preferences.playbackSpeed = selectedSpeed
            }

            setOnDismissListener { playbackSpeedDismissed(resumePlayback) }
        }

        GuidedStepSupportFragment.add(parentFragmentManager, speedFragment, R.id.guided_step_picker_container)
    }

    private fun startPlayback(ottVideoInfo: OttVideoInfo, block: ((PlaybackInfo.Builder) -> Unit)? = null) {
        // Does nothing before the glue exists; the subscription is tracked so onStop cancels a
        // pending start.
        playbackControlsGlue?.startPlayback(ottVideoInfo, block)?.addTo(disposables)
    }

    private fun notifyVideoEnded() {
        // Up Next appears only when the model has a next video and continuous playback is enabled;
        // otherwise the end of a video closes the player.
        if (model.hasUpNext && VHXApplication.preferences.continuousPlayback) {
            showUpNextRow()
        } else {
            finishFragment()
        }
    }

    private fun loadVideo(videoId: Long) {
        (adapter as? ArrayObjectAdapter)?.remove(upNextListRow)
        // The current id is pushed before the model changes it, so the previous action returns
        // here.
        videoHistoryBackStack.push(model.currentVideoId)
        model.loadVideo(videoId)
    }

    private fun finishFragment(@StringRes toastMessageRes: Int? = null) {
        // The toast shows only when a message is given and the pop actually happened.
        if (parentFragmentManager.popBackStackAllowingStateLoss() && toastMessageRes != null) {
            VHXApplication.showToast(toastMessageRes)
        }
    }

    private fun showIasGateIfPossible(forFreeTier: Boolean) {
        // A logged-in user with sign-up disabled gets the expired dialog, which closes the player;
        // no gate is opened and waitingGateResult is not set.
        if (VHXApplication.preferences.isLoggedIn && Branded.disableSignUp) {
            getSubscriptionExpiredDialog { finishFragment() }.show(childFragmentManager)
            return
        }

        // Order matters: a logged-in user on the free tier returns with no gate and no flag.
        // Logged out with sign-up disabled and no restore button gives sign-in. Paid logged-out
        // gives the roadblock, and free-tier logged-out gives sign-up. Example: logged out,
        // sign-up enabled, forFreeTier false, so RoadblockGateFragment.
        val gateFragment: GateFragment = when {
            VHXApplication.preferences.isLoggedIn -> if (forFreeTier) return else SubscriptionGateFragment()
            Branded.disableSignUp && !Branded.hasRestoreButton -> AuthGateFragment.newInstance(AuthGateFragment.FirstStep.SIGN_IN, forFreeTier)
            forFreeTier.not() -> RoadblockGateFragment()
            else -> AuthGateFragment.newInstance(AuthGateFragment.FirstStep.SIGN_UP, forFreeTier)
        }

        (activity as? TvHomeActivity)?.navigateToFragment(gateFragment)
        waitingGateResult = true // Flag when can we resume playback
    }

    private fun showUpNextRow() {
        // Each up-next video becomes a card item; if the live data has no value, no row or
        // countdown appears.
        val upNextItemList = model.upNextVideosLiveData.value?.map { CardItem.Item(ItemContext(it)) }

        upNextItemList?.let {
            // The diff callback lets unchanged cards keep their views.
            upNextAdapter.setItems(it, CardItemDiffCallback)

            (adapter as? ArrayObjectAdapter)?.let { rowsAdapter ->
                var index = rowsAdapter.indexOf(upNextListRow)
                // The row is appended only when it is absent, so a second video end reuses the
                // same row.
                if (index == -1) {
                    index = rowsAdapter.size()
                    rowsAdapter.add(index, upNextListRow)
                }

                // Selects the Up Next row and shows the overlay with auto-hide off, so it stays
                // visible for the whole countdown.
                setSelectedPosition(index)
                showControlsOverlay(true)
                isControlsOverlayAutoHideEnabled = false
                startContinuousPlaybackCountDown()
            }
        }
    }

    private fun startContinuousPlaybackCountDown() {
        // Cancels any earlier timer so two countdowns never run at once.
        upNextCountDown?.cancel()

        // Counts down 10000 ms, ticking every 1000 ms.
        upNextCountDown = object : CountDownTimer(10000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division truncates, so 9800 ms shows 9; exactly 1 second uses the
                // singular string and any other count uses the plural one.
                val secondsUntilFinished = (millisUntilFinished / 1000).toInt()
                val timerFormat = if (secondsUntilFinished == 1) {
                    VHXApplication.getString(
                        R.string.video_player_continuous_playback_remaining_time_text,
                        secondsUntilFinished.toString()
                    )
                } else {
                    VHXApplication.getString(
                        R.string.video_player_continuous_playback_remaining_time_plural_text,
                        secondsUntilFinished.toString()
                    )
                }

                setUpNextRowTitle(
                    "${VHXApplication.getString(R.string.video_player_continuous_playback_message_text)} $timerFormat"
                )
            }

            override fun onFinish() {
                // When time runs out, the glue's next action advances playback.
                playbackControlsGlue?.next()
            }
        }

        // Selecting anything other than the first Up Next card cancels the countdown and restores
        // the plain header; the listener then removes itself, so this happens at most once per
        // countdown.
        setOnItemViewSelectedListener { _, item, _, _ ->
            if (item != null && item != upNextAdapter.items.firstOrNull()) {
                upNextCountDown?.let {
                    it.cancel()
                    setUpNextRowTitle(VHXApplication.getString(R.string.item_details_tabs_up_next_text))
                }

                setOnItemViewSelectedListener(null)
                upNextCountDown = null
            }
        }

        // Started only after the selection listener is in place.
        upNextCountDown?.start()
    }

    // Replaces the Up Next header and refreshes its row when it is shown
    private fun setUpNextRowTitle(title: String) {
        // The header is replaced even while the row is not in the adapter; the new title shows
        // once the row is added.
        upNextListRow.headerItem = HeaderItem(0, title)
        val index = (adapter as? ArrayObjectAdapter)?.indexOf(upNextListRow) ?: -1
        if (index >= 0) {
            // Posted to the main thread with a payload, so only the row at that index is
            // refreshed.
            AndroidSchedulers.mainThread().scheduleDirect { adapter.notifyItemRangeChanged(index, 1, "UpdateRowTitle") }
        }
    }

    /**
     * Previous is available while the history stack has ids; next follows the model's hasUpNext.
     */
    private val playbackControlsInfoProvider = object : TvPlayerAdapter.InfoProvider {
        override fun hasPreviousMedia(): Boolean {
            return videoHistoryBackStack.isNotEmpty()
        }

        override fun hasNextMedia(): Boolean {
            return model.hasUpNext
        }
    }

    private val playbackControlsListener = object : TvPlaybackControlGlue.Listener {
        // A false value hides the view with GONE, so it takes no layout space.
        override fun onShouldShowLiveNotStartedMessage(isVisible: Boolean) {
            // This is for the live "starting at" text
            liveNotStartedView?.visibility = if (isVisible) View.VISIBLE else View.GONE
        }

        override fun onPreviousMediaAction() {
            // Pops and loads through the model directly, so nothing is pushed and the Up Next row
            // is not removed.
            if (videoHistoryBackStack.isNotEmpty()) {
                videoHistoryBackStack.pop()?.let { model.loadVideo(it) }
            }
        }

        override fun onNextMediaAction() {
            // Next means the first up-next video; loadVideo pushes the current id first.
            model.upNextVideosLiveData.value?.firstOrNull()?.let { loadVideo(it.id) }
        }

        override fun onSubtitlesAction() {
            subtitlesPressed()
        }

        override fun onPlaybackSpeedAction() {
            playbackSpeedPressed()
        }

        override fun onError(exception: Exception) {
            val liveStreamException = exception as? OttLiveStreamPlaybackFailedException
            val wrappedException = liveStreamException?.wrappedPlayerException
            val errorResponse = exception.errorResponse()
            when {
                // Too many devices are watching at the same time
                errorResponse?.code == 5100 -> {
                    // The dialog is stored so it can be shown again; the limit falls back to 0
                    // when the error details carry none.
                    concurrentViewingDialog = childFragmentManager.showTvConcurrentViewingDialog(errorResponse?.details?.limit ?: 0)
                }
                // Access was denied, also for a wrapped live stream error: refresh the permissions
                // and decide whether a gate has to be shown
                (exception.isForbiddenException || wrappedException.isForbiddenException) -> {
                    // Without an item context, a forbidden error is ignored.
                    val itemContext = model.itemContext ?: return

                    // Uses the video's product ids, or falls back to the brand product id when
                    // they are null or empty.
                    val productIds = (itemContext.item as OttVideoInfo).productIds?.takeUnless { it.isEmpty() }
                        ?: listOf(Branded.productId) // The app's product ID
                    // Filled as a side effect of the products call and read only after the
                    // permission refresh ends.
                    val products = mutableListOf<Any>()

                    // Chain: a failed products fetch becomes an empty list so the permission
                    // refresh still runs, and the two-argument subscribe calls permissionsUpdated
                    // whether that refresh succeeds or fails. Example: products call fails, so the
                    // list is empty and permissionsUpdated closes the player.
                    BrandInteractor.siteApiClient
                        .products(productIds)
                        .map { response -> response.items.also { products.addAll(it) } }
                        .onErrorReturn { emptyList() }
                        .flatMap { AccessApiClient.updateUserPermissions() }
                        .subscribe { _, _ -> permissionsUpdated(products, itemContext) }
                        .addTo(disposables)
                }
                else -> {
                    // Nothing to do, OTT Live is still preparing
                    val isLive = playbackControlsGlue?.playbackInfo?.isLive == true
                    // A live stream error without the live-stream wrapper is ignored.
                    if (isLive && liveStreamException == null) return

                    // If the error was subtitles related, then retry playback with the selected track disabled
                    if (exception != null && exception.isSubtitlesRelated) {
                        // Only with playback info present: the stored text track is cleared, a
                        // toast is shown and the current video restarts without playing when
                        // ready.
                        if (playbackControlsGlue?.playbackInfo != null) {
                            VHXApplication.preferences.setTextTrackId(null)
                            VHXApplication.showToast(R.string.video_player_load_subtitles_error)
                            model.currentVideoInfo?.let {
                                startPlayback(it) { builder ->
                                    builder.setPlayWhenReady(false)
                                }
                            }
                        }
                    } else if (exception?.cause is MediaCodec.CryptoException) {
                        // special case for DRM issue
                        if (!OttStreamProvider.forceSdQuality) {
                            // Global flag set before the retry, so a second crypto error goes to
                            // the else branch; nothing here resets it, so it also stays set for
                            // later videos.
                            OttStreamProvider.forceSdQuality = true
                            // attempt with lower resolution
                            model.currentVideoInfo?.let {
                                startPlayback(it) { builder ->
                                    builder.setPlayWhenReady(false)
                                }
                            }
                        } else {
                            // The error is logged and the crypto error dialog closes the player on
                            // dismiss; if the cause is not a CryptoException, the player closes
                            // with the DRM toast.
                            AnalyticsClient.logException(exception)
                            (exception?.cause as? MediaCodec.CryptoException)?.let {
                                this@TvPlaybackFragment.showCryptoError(it) {
                                    cryptoErrorDismissed()
                                }
                            } ?: finishFragment(R.string.video_player_drm_unknown_error_description_text)
                        }
                    } else {
                        // Any other error is logged and closes the player with the general load
                        // toast.
                        AnalyticsClient.logException(exception)
                        unrecoverableError()
                    }
                }
            }
        }
    }

    private val playerCallback = object : PlaybackGlue.PlayerCallback() {
        // End of playback hands over to notifyVideoEnded, which picks Up Next or closing.
        override fun onPlayCompleted(glue: PlaybackGlue?) {
            super.onPlayCompleted(glue)
            notifyVideoEnded()
        }
    }

    /**
     * Each video info the model emits starts playback with play-when-ready off.
     */
    private val videoInfoConsumer = Consumer<OttVideoInfo> { ottVideoInfo ->
        startPlayback(ottVideoInfo) {
            it.setPlayWhenReady(false)
        }
    }

    /**
     * An error ends this subscription, so the stream is not observed again until the next
     * onResume.
     */
    private val throwableConsumer = Consumer<Throwable> { throwable ->
        AnalyticsClient.logException(throwable)
        unrecoverableError()
    }

    /**
     * Handle an unrecoverable error while trying to load the video item.
     */
    private fun unrecoverableError() {
        // Closes the player with the general content-load toast.
        finishFragment(R.string.general_content_load_title_error)
    }

    private fun setFragmentResultListeners() {
        // Every action from the concurrent-viewing and manage-devices dialogs arrives under one
        // request key; a missing or unknown action string matches no branch and is ignored.
        childFragmentManager.setFragmentResultListener(
            OttDialog.CONCURRENT_VIEW,
            this
        ) { _, bundle ->

            val key = bundle.getString(OttDialog.ACTION_KEY)

            when (key) {
                OttDialog.ACTION_CANCEL -> {
                    // Cancelling the concurrent-viewing dialog leaves the player.
                    finishFragment()
                }
                OttDialog.ACTION_MANAGE_DEVICES -> {
                    // Opens the manage-devices dialog; its own results come back through this same
                    // listener.
                    childFragmentManager.showTvManageDevicesDialog()
                }
                OttDialog.ACTION_TRY_AGAIN -> {
                    // Retries the current video and drops the saved dialog, so a later
                    // manage-devices cancel has nothing to show again.
                    model.currentVideoInfo?.let {
                        startPlayback(it)
                    }
                    concurrentViewingDialog = null
                }
                OttDialog.MANAGE_DEVICES_CANCEL -> {
                    // Shows the saved concurrent-viewing dialog again; it does nothing once the
                    // reference has been cleared.
                    concurrentViewingDialog?.show(
                        childFragmentManager,
                        "ManageDevicesDialog"
                    )
                }
                OttDialog.MANAGE_DEVICES_SIGN_OUT -> {
                    // Progress dialog for the revoke request; cancelling it restarts the current
                    // video.
                    val loadingDialog = OttDialog.newInstance()
                        .showProgress()
                        .setOnCancelListener { _ -> loadingDialogCancelled() }

                    // doOnSubscribe shows the progress dialog and dismisses the concurrent one
                    // before the request runs; on failure the player closes, and on success the
                    // current video restarts.
                    AccessApiClient.revokeOtherDevicesToken()
                        .doOnSubscribe { _ -> revokeStarted(loadingDialog) }
                        .subscribeBy(onError = { _ ->
                            revokeFailed(loadingDialog)
                        }, onSuccess = {
                            revokeSucceeded(loadingDialog)
                        })
                        .addTo(disposables)
                }
            }
        }
    }

    private fun subtitlesDismissed(resumePlayback: Boolean) {
        // Resumes only if playback was running when the picker opened.
        if (resumePlayback) playbackControlsGlue?.play()
    }

    private fun playbackSpeedDismissed(resumePlayback: Boolean) {
        if (resumePlayback) playbackControlsGlue?.play()
    }

    private fun cryptoErrorDismissed() {
        finishFragment()
    }

    private fun revokeFailed(loadingDialog: OttDialog) {
        loadingDialog.dismiss()
        unrecoverableError()
    }

    private fun revokeSucceeded(loadingDialog: OttDialog) {
        loadingDialog.dismiss()
        model.currentVideoInfo?.let { startPlayback(it) }
    }

    private fun loadingDialogCancelled() {
        model.currentVideoInfo?.let {
            startPlayback(it)
        }
    }

    private fun revokeStarted(loadingDialog: OttDialog) {
        loadingDialog.show(childFragmentManager)
        concurrentViewingDialog?.dismiss()
    }

    private fun permissionsUpdated(products: List<Any>, itemContext: ItemContext<OttVideoInfo>) {
        // An empty product list, which also results from a failed fetch, closes the player;
        // otherwise access decides between restarting and the paid gate.
        if (products.isEmpty()) {
            unrecoverableError()
        } else if (AccessController.canWatch(itemContext)) {
            startPlayback(itemContext.item)
        } else {
            showIasGateIfPossible(false)
        }
    }

    override fun showControlsOverlay(runAnimation: Boolean) {
        // With no glue, the comparison with false fails, so the overlay is never shown.
        if (playbackControlsGlue?.suppressShowControls == false) {
            super.showControlsOverlay(runAnimation)
        }
    }

    /**
     * Seeks with the gamepad triggers: the left trigger rewinds and the right trigger fast-forwards.
     * A trigger counts as pressed above [GAMEPAD_TRIGGER_INTENSITY_ON] and both count as released
     * below [GAMEPAD_TRIGGER_INTENSITY_OFF].
     */
    fun onGenericMotionEvent(event: MotionEvent?): Boolean {
        // A null event reads as 0 on both axes, which lands in the release branch and clears the
        // latch.
        val leftTrigger = event?.getAxisValue(MotionEvent.AXIS_LTRIGGER) ?: 0f
        val rightTrigger = event?.getAxisValue(MotionEvent.AXIS_RTRIGGER) ?: 0f

        // Left is checked first, so pressing both triggers rewinds. Values between 0.45 and 0.5
        // match no branch: for example, left at 0.47 while latched returns false and keeps the
        // latch.
        when {
            // Left trigger is pressed
            leftTrigger > GAMEPAD_TRIGGER_INTENSITY_ON && gamepadTriggerPressed.not() -> {
                playbackControlsGlue?.rewind()
                gamepadTriggerPressed = true
            }
            // Right trigger is pressed
            rightTrigger > GAMEPAD_TRIGGER_INTENSITY_ON && gamepadTriggerPressed.not() -> {
                playbackControlsGlue?.fastForward()
                gamepadTriggerPressed = true
            }
            // Both triggers are released
            leftTrigger < GAMEPAD_TRIGGER_INTENSITY_OFF && rightTrigger < GAMEPAD_TRIGGER_INTENSITY_OFF -> {
                gamepadTriggerPressed = false
            }
            else -> return false
        }

        return true
    }

    /**
     * The key is consumed only for a confirm key while an ad plays with the overlay hidden;
     * otherwise false lets normal handling proceed.
     */
    override fun dispatch(event: KeyEvent?): Boolean {
        val adIsPlaying = playbackControlsGlue?.isDisplayingAd == true
        val controlsAreVisible = isControlsOverlayVisible
        val isConfirmKey = event.isConfirmKey

        return if (adIsPlaying && controlsAreVisible.not() && isConfirmKey) {
            // Takes the first child of the ad controls container, but only if it is a WebView;
            // otherwise no script runs, yet the key is still consumed.
            val webView: WebView? = playbackControlsGlue?.playerAdapter?.customAdControlsContainer
                ?.children()?.firstOrNull() as? WebView

            // Emulates a click on the ad's skip button when the confirm key is pressed
            webView?.loadUrl(CLICK_SKIP_BUTTON_WORKAROUND_JS)

            true
        } else {
            false
        }
    }

    /**
     * A null event has no key code and counts as not a confirm key.
     */
    private val KeyEvent?.isConfirmKey: Boolean get() {
        return when(this?.keyCode) {
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_SPACE,
            KeyEvent.KEYCODE_BUTTON_SELECT,
            KeyEvent.KEYCODE_BUTTON_A,
            KeyEvent.KEYCODE_NUMPAD_ENTER -> true
            else -> false
        }
    }

    companion object {
        /**
         * Argument keys written by invoke and read through the view model factory.
         */
        const val VIDEO_ID_EXTRA = "TvPlaybackFragment.videoId"
        const val CONTEXT_PARENT_EXTRA = "TvPlaybackFragment.contextParent"
        const val PLAYBACK_START_OVER = "TvPlaybackFragment.PlaybackStartOver"

        /**
         * Script loaded into the ad WebView by dispatch; the try and catch inside the script
         * swallow page errors.
         */
        private const val CLICK_SKIP_BUTTON_WORKAROUND_JS = "javascript:try{ document.getElementsByClassName(\"videoAdUiSkipButton\")[0].click(); } catch (e) {}"

        // Trigger thresholds for gamepad seeking
        private const val GAMEPAD_TRIGGER_INTENSITY_ON = 0.5f
        /**
         * The gap below the on threshold makes a trigger fall under 0.45 after passing 0.5 before
         * it counts as released.
         */
        private const val GAMEPAD_TRIGGER_INTENSITY_OFF = 0.45f

        /**
         * Lets callers write TvPlaybackFragment(id); contextParent may be null, and startOver
         * defaults to false.
         */
        operator fun invoke(videoId: Long, contextParent: ContextParent? = null, startOver: Boolean = false) = TvPlaybackFragment().apply {
            arguments = Bundle().apply {
                putLong(VIDEO_ID_EXTRA, videoId)
                putParcelable(CONTEXT_PARENT_EXTRA, contextParent)
                putBoolean(PLAYBACK_START_OVER, startOver)
            }
        }
    }
}
