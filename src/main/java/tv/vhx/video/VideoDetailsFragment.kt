/*
 * Shows a video or live event with its player, a two-page pager (playlist and playback settings,
 * then comments) and a collapsed mini view, and drives all of them from a VideoDetailsViewModel.
 * The companion factories build the arguments. The view model factory and loadVideoFromBundle read
 * those arguments, and loadVideoFromBundle asks the model to load a live event, load a video or
 * restart playback at the current position. In onViewCreated, coroutines collect the model's flows
 * into the adapters and two tab-state flows, and playerViewState feeds playerViewStateObserver,
 * which runs the control fade timer, the close button and the player view. Listeners for casting,
 * the shared player, PiP broadcasts and a media session are attached during creation and detached
 * in onDestroyView. Layout changes for fullscreen go through enterFullscreenLayout and
 * exitFullscreenLayout, which post themselves to the main thread unless told not to broadcast.
 */
package tv.vhx.video

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.setFragmentResult
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.mediarouter.media.MediaRouter
import androidx.transition.TransitionManager
import androidx.viewpager2.widget.ViewPager2
import com.valrebex.player.chromecast.SimpleCastManagerListener
import com.valrebex.player.core.SimpleVimeoVideoPlayerListener
import com.valrebex.player.extensions.onTapListener
import com.valrebex.player.ott.models.video.OttVideo
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import tv.vhx.EspressoIdlingResource
import tv.vhx.ModalBaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.AnalyticsItemType
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.item.extractRealItem
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.response.ErrorResponse
import tv.vhx.collection.viewholders.VHXListItemHolder
import tv.vhx.comment.CommentBox
import tv.vhx.comment.CommentDetailFragment
import tv.vhx.comment.CommentOptionsBottomSheetDialog
import tv.vhx.comment.CommentOptionsListener
import tv.vhx.comment.CommentsPagingAdapter
import tv.vhx.comment.CommentsView
import tv.vhx.controllers.CommentsController
import tv.vhx.controllers.ItemActionsController
import tv.vhx.controllers.access.AccessController
import tv.vhx.controllers.access.AccessResult
import tv.vhx.databinding.FragmentVideoDetailBinding
import tv.vhx.databinding.VideoDetailsPlayerContainerBinding
import tv.vhx.dialog.showFileNotFoundError
import tv.vhx.dialog.showGeoBlockedError
import tv.vhx.dialog.showUnsupportedDrmError
import tv.vhx.extension.isInPictureInPictureMode
import tv.vhx.extension.debugLog
import tv.vhx.extension.onClick
import tv.vhx.extension.setViewCutoutInsetListener
import tv.vhx.home.HomeActivity
import tv.vhx.interactors.player.ShouldPlayInteractor
import tv.vhx.navigation.NavigationOptions
import tv.vhx.ui.ItemActionsDialog
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.listing.ItemDetailsAdapter
import tv.vhx.ui.item.listing.ItemsListAction
import tv.vhx.ui.item.listing.ItemsPagingAdapter
import tv.vhx.ui.item.listing.header.ItemsListHeader
import tv.vhx.util.Device
import tv.vhx.util.download.DLManager
import tv.vhx.video.metadata.MetadataSearchFragment
import tv.vhx.video.playback.PlayerControlInterface
import tv.vhx.video.playback.PlayerMediaSessionHandler
import tv.vhx.video.playback.VHXPlayerService
import tv.vhx.video.playback.preferences.PlaybackPreferencesDialog
import tv.vhx.video.playback.preferences.SubtitlesDialog
import tv.vhx.video.player.PlaybackControlGlue
import tv.vhx.video.player.PlayerAdapter
import tv.vhx.video.player.PlayerView

/**
 * Wrapped in the modal container from createModalContainer, so a tap on the dimmed background
 * closes the screen through videoDetailsUiActions.
 */
class VideoDetailsFragment : ModalBaseFragment() {

    companion object {
        /**
         * Public key, also read back in loadVideoFromBundle, where a missing value reads as 0 from
         * Bundle.getLong.
         */
        const val VIDEO_ID_EXTRA = "videoId"
        private const val LIVE_EVENT_ID_EXTRA = "liveEventIdExtra"
        private const val CONTEXT_PARENT_EXTRA = "contextParent"
        private const val IS_TRAILER_EXTRA = "isTrailer"
        private const val START_FULLSCREEN_EXTRA = "startFullscreen"
        /**
         * Message code for the fade-out handler; handleMessage acts on no other code.
         */
        private const val START_FADE_OUT = 1
        /**
         * Delay before the controls fade once playback runs with the HUD shown, also used after a
         * failed cast session start.
         */
        private const val AUTO_HIDE_TIMER_AFTER_PLAYING_IN_MS = 3000
        const val TAG = "tv.vhx.video.VideoDetailsFragment"

        /**
         * A trailer always starts fullscreen: options [TRAILER] give startFullscreen = true and
         * isTrailer = true. No live event id is stored, so loadVideoFromBundle reads 0 for it and
         * takes the video branch.
         */
        fun newInstance(videoId: Long, contextParent: ContextParent? = null, vararg options: NavigationOptions) = VideoDetailsFragment().apply {
            val trailer = NavigationOptions.TRAILER in options
            val startFullscreen = NavigationOptions.FULLSCREEN in options || trailer
            arguments = bundleOf(VIDEO_ID_EXTRA to videoId,
                CONTEXT_PARENT_EXTRA to contextParent,
                START_FULLSCREEN_EXTRA to startFullscreen,
                IS_TRAILER_EXTRA to trailer)
        }

        /**
         * The caller's parent is wrapped in ContextParent.LiveEvent so the chain is kept. No video
         * id or trailer flag is stored, so both read back as 0 and false.
         */
        fun newInstanceForLiveEvent(liveEventId: Long, contextParent: ContextParent? = null, vararg options: NavigationOptions): VideoDetailsFragment {
            val fragment = VideoDetailsFragment()
            val liveEventContextParent = ContextParent.LiveEvent(liveEventId, parent = contextParent)
            fragment.arguments = bundleOf(LIVE_EVENT_ID_EXTRA to liveEventId,
                CONTEXT_PARENT_EXTRA to liveEventContextParent,
                START_FULLSCREEN_EXTRA to (NavigationOptions.FULLSCREEN in options))
            return fragment
        }
    }

    /**
     * The fragment's implementation is registered with HomeActivity in onCreate and simply asks
     * the model to start playback again.
     */
    interface OnTryAgainListener {
        fun onTryPlayAgain()
    }

    /**
     * Called by notifyUiStateChangeToChildFragments on every fragment of the activity and of this
     * fragment's child manager that implements it.
     */
    interface VideoDetailUiStateListener {
        fun onVideoDetailUiStateChanged(currentState: UiState)

        enum class UiState { COLLAPSED, DISMISSED, EXPANDED }
    }

    /**
     * Aggregate screen snapshot; isLoadingVideo defaults to true, so a freshly built state with
     * only the settings tab reads as loading.
     */
    data class State(
        val playbackSettingsTabState: VideoDetailTab.PlaybackSettingsTab.State,
        val commentsTabState: VideoDetailTab.CommentsTab.State? = null,
        val collapsedDetailsViewState: VideoDetailsViewModel.CollapsedDetailsViewState? = null,
        val isLoadingVideo: Boolean = true,
        val dialogMessage: DialogValues? = null,
        val error: VHXPlayerService.Reason? = null
    ) {
        data class DialogValues(val title: String, val message: String)
    }

    override fun onDimBackgroundPressed() {
        videoDetailsUiActions.close()
    }

    /**
     * Set in onCreateView and cleared in onDestroyView; the non-null getters below throw
     * NullPointerException if used outside that window.
     */
    private var _detailsBinding: FragmentVideoDetailBinding? = null
    private var _playerBinding: VideoDetailsPlayerContainerBinding? = null

    internal val detailsBinding get() = _detailsBinding!!
    internal val playerBinding get() = _playerBinding!!
    /**
     * Built lazily on first access from the context parent and trailer flag in the arguments;
     * requireArguments throws if no arguments are set, which the companion factories always do.
     */
    internal val model by viewModels<VideoDetailsViewModel> {
        VideoDetailsViewModel.Factory(
            requireArguments().getParcelable(
                CONTEXT_PARENT_EXTRA
            ),
            requireArguments().getBoolean(IS_TRAILER_EXTRA)
        )
    }
    private val preferences = VHXApplication.preferences

    /**
     * Read once at construction: on tablets a cast session only leaves fullscreen and rotation
     * stays free, while on phones rotation is disabled and locked to portrait while casting.
     */
    @Suppress("KDocUnresolvedReference")
    /** @see   {@link OrientationManager}  **/
    private val allowRotationWhenCasting = Device.isTablet()
    /**
     * Reads the latest model state, not the views, so it is valid before the layout has changed.
     */
    private val isInFullscreen get() = model.playerViewState.value.isFullscreen
    /**
     * False when there are no arguments or the flag is absent.
     */
    private val isTrailer get() = arguments?.getBoolean(IS_TRAILER_EXTRA) == true
    internal var wasPlayingBeforeCollapsing = false
    /**
     * With the HUD shown and playback running, a delay of 0 queues the fade so the controls hide
     * on the next loop turn. In every other case any pending fade is dropped and the controls are
     * shown, so they stay up until a new timer starts.
     */
    private val onSingleTap = {
        val playerViewState = model.playerViewState.value
        if (playerViewState.showHUD && playerViewState.playbackState == PlayerView.PlaybackState.PLAYING) {
            startPlaybackControlsFadeTimer(0)
        } else {
            stopPlaybackControlsFadeTimer()
            playbackControlGlue.showControls()
        }
    }

    /**
     * Runs for each playerViewState emission collected in onViewCreated.
     */
    internal val playerViewStateObserver = { state: PlayerView.State ->
        when (state.playbackState) {
            PlayerView.PlaybackState.PLAYING -> {
                // While seeking, the fade is cancelled. With the HUD shown, a timer starts only if
                // none is queued, so repeated PLAYING emissions do not push the 3000 ms fade
                // further back each time.
                if (playbackControlGlue.isSeeking) {
                    // keep the controls from fading out while seeking
                    stopPlaybackControlsFadeTimer()
                } else if (state.showHUD) {
                    // not to start timer when there is one scheduled
                    if (!handler.hasMessages(START_FADE_OUT)) {
                        startPlaybackControlsFadeTimer(AUTO_HIDE_TIMER_AFTER_PLAYING_IN_MS)
                        homeActivity?.updatePipParams()
                    }
                }
            }
            else -> {
                // Any state other than PLAYING cancels the fade and reveals hidden controls,
                // except in PiP or when an error is showing.
                homeActivity?.updatePipParams()
                stopPlaybackControlsFadeTimer()
                if (!playbackControlGlue.isInPictureInPictureMode && !state.showHUD && state.error == null) {
                    playbackControlGlue.showControls()
                }
            }
        }

        if (!inPipModeOrJustLeft) {
            // The animated transition is skipped in PiP and for 200 ms after leaving it, so the
            // layout snaps instead of animating during the window resize.
            TransitionManager.beginDelayedTransition(playerBinding.playerView)
        }

        playerBinding.videoCloseButton.visibility = if (state.showHUD || state.error != null || state.liveEventMessage != null) {
            // The close button is shown whenever the HUD, an error or a live event message is
            // visible, so the user can always leave an errored or waiting player.
            View.VISIBLE
        } else {
            View.GONE
        }

        playerBinding.playerView.setState(state)
    }

    // region item actions & playlist
    internal val itemsDetailsAdapter = ItemDetailsAdapter()
    /**
     * Sort header taps open the sort dialog and other headers are ignored; list item actions go to
     * onPlaylistAction.
     */
    internal val itemsPagingAdapter = ItemsPagingAdapter({ action ->
        when (action) {
            is ItemsListAction.HeaderAction -> {
                if (action.header is ItemsListHeader.SortListHeader) {
                    videoDetailsUiActions.showSortItemsDialog()
                }
            }
            is ItemsListAction.ListItemAction -> {
                onPlaylistAction(action.listItemAction)
            }
        }
    })
    /**
     * Starts with loading = false and is rebuilt with the same two adapters whenever
     * model.isLoading emits.
     */
    internal val _playbackSettingsTabState = MutableStateFlow(
        VideoDetailTab.PlaybackSettingsTab.State(
            ItemContentView.State(itemsDetailsAdapter, itemsPagingAdapter, false)
        )
    )
    /**
     * Stays null until assigned from outside this class; updateCommentsPermission and
     * updateCommentsViewIsPostingState copy it only when it is non-null, so they do nothing before
     * that.
     */
    internal val _commentsTabState = MutableStateFlow<VideoDetailTab.CommentsTab.State?>(null)

    /**
     * Only OttVideo items are handled on selection. The current item's id is pushed onto the
     * history back stack before loading, so model.skipPrevious in onBackPressed can return to it.
     * The new video autoplays if the autoplay preference is on or the player is playing right now.
     */
    private fun onPlaylistAction(action: VHXListItemHolder.ListItemAction) {
        when (action) {
            is VHXListItemHolder.ListItemAction.Selected -> {
                (action.itemContext.item as? OttVideo)?.let { video ->
                    model.videoContext.value?.item?.let { model.videoHistoryBackStack.push(it.id) }
                    model.loadVideo(
                        video.id,
                        VHXApplication.preferences.autoplay || model.playbackControlGlue.playerAdapter.isPlaying()
                    )
                }
            }
            is VHXListItemHolder.ListItemAction.OptionsSelected -> {
                val itemContext = action.itemContext
                // The dialog offers only the actions that ItemActionsController reports as
                // unlocked for that item context.
                videoDetailsUiActions.showActionsDialog(
                    itemContext,
                    ItemActionsController.getUnlockedActions(itemContext),
                    videoDetailsUiActions::onItemAction
                )
            }
        }
    }
    // endregion

    internal val videoTabsFlow = _playbackSettingsTabState.combine(_commentsTabState, VideoTabsTransform())

    /**
     * Passed to the comment options sheet; refreshComments does nothing while the pager adapter is
     * absent.
     */
    private val commentOptionsListener = object : CommentOptionsListener {
        override fun getFragment() = this@VideoDetailsFragment

        override fun getCommentsController(): CommentsController? {
            return model.commentsController.value
        }

        override fun refreshComments() {
            commentsPagingAdapter?.refresh()
        }

        override fun updateBlockedUsers() {
            model.updateBlockedUsers()
        }
    }

    /**
     * Bound to the main looper so hideControls runs on the UI thread. A fade that fires while
     * seeking or casting is ignored, which keeps controls visible for a cast session.
     */
    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            val shouldStartAutoFadeOut = !playbackControlGlue.isSeeking && !playbackControlGlue.playerAdapter.isCasting()
            if (msg.what == START_FADE_OUT && shouldStartAutoFadeOut) {
                playbackControlGlue.hideControls()
            }
        }
    }
    private val videoPlayerListener = object : SimpleVimeoVideoPlayerListener {
        override fun onVideoLoaded() {
            // Acts only when a video loads with the fragment not resumed, outside PiP and not
            // casting, such as a load while the app is backgrounded. Given that guard, the
            // interactor always receives casting = false and resumed = false, and the player is
            // paused when it returns false.
            if (!isInPictureInPictureMode && !this@VideoDetailsFragment.isResumed && !playbackControlGlue.playerAdapter.isCasting()) {
                val shouldPlay = ShouldPlayInteractor(
                    playbackControlGlue.playerAdapter.isCasting(),
                    playbackControlGlue.isInPictureInPictureMode,
                    this@VideoDetailsFragment.isResumed,
                    model.playbackRequested,
                    VHXApplication.preferences.backgroundAudio
                ).shouldPlay()
                if (!shouldPlay) {
                    playbackControlGlue.pause()
                }
            }
        }

        override fun onVideoPlayerFinished() {
            dismissSubtitlesDialog()

            // Autoplay cannot follow when continuous playback is off or the playlist is null or
            // empty; only then does a fullscreen player outside PiP leave via a back press.
            val clipEndedAndDidNotAutoplay = !VHXApplication.preferences.continuousPlayback || model.playlist.value.isNullOrEmpty()
            if (isInFullscreen && !isInPictureInPictureMode && clipEndedAndDidNotAutoplay) {
                activity?.onBackPressed()
            }
        }
    }
    private val castManagerListener = object : SimpleCastManagerListener {

        // Cancels any pending fade and shows the controls before the base handling, so remote
        // controls stay up for the cast session.
        override fun onSessionStarted() {
            stopPlaybackControlsFadeTimer()
            playbackControlGlue.showControls()
            super.onSessionStarted()
        }

        // Tablets just leave fullscreen. Phones stop automatic rotation and lock to portrait until
        // resumeOrientationManager runs on load success, failure or session end.
        override fun onSessionStarting() {
            if (allowRotationWhenCasting) {
                this@VideoDetailsFragment.exitFullscreenLayout()
            } else {
                orientationManager.disable()
                setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            }
        }

        override fun onVideoLoadingSuccess() {
            resumeOrientationManager()
        }

        override fun onSessionStartFailed() {
            // Restarts the 3000 ms fade that the session start had held back.
            startPlaybackControlsFadeTimer(AUTO_HIDE_TIMER_AFTER_PLAYING_IN_MS)
            resumeOrientationManager()
        }

        override fun onSessionEnded() {
            resumeOrientationManager()
        }

        private fun resumeOrientationManager() {
            // Phone trailers stay orientation-locked. A trailer on a tablet, or any non-trailer,
            // hands rotation back to the orientation manager.
            if (!isTrailer || Device.isTablet()) {
                context?.let { orientationManager.onResume(it) }
            }
        }

        override fun onVideoPlaybackFinished() {
            dismissSubtitlesDialog()
        }
    }

    /**
     * Registered only while in PiP, in onPictureInPictureModeChanged. A "media_control" broadcast
     * toggles play and pause and then refreshes the PiP controls.
     */
    private val pipActionsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "media_control" -> {
                    playbackControlGlue.controlsListener.onPlayPausePressed()
                    homeActivity?.updatePipControls()
                }
            }
        }
    }
    /**
     * Uses the application context, so it does not hold the activity; callbacks go through
     * VideoDetailsFragmentOrientationCallback, which wraps this fragment.
     */
    internal val orientationManager = OrientationManager(VHXApplication.context, VideoDetailsFragmentOrientationCallback(this))

    private val onTryAgainListener = object : OnTryAgainListener {
        override fun onTryPlayAgain() {
            model.startPlayback()
        }
    }

    /**
     * Skip commands from media buttons are forwarded only when the current action map marks them
     * true; a missing key counts as disabled.
     */
    private val bluetoothMediaSessionHandler = PlayerMediaSessionHandler(object : PlayerControlInterface {
        override fun skipPrevious() {
            if (model.playerViewState.value.actions[PlayerAdapter.Action.SkipPrevious] == true) {
                playbackControlGlue.skipPrevious()
            }
        }

        override fun skipNext() {
            if (model.playerViewState.value.actions[PlayerAdapter.Action.SkipNext] == true) {
                playbackControlGlue.skipNext()
            }
        }

        override fun pause() {
            playbackControlGlue.pause()
            super.pause()
        }

        override fun play() {
            when (model.playerViewState.value.playbackState) {
                // READY restarts at the current position and ENDED starts over through the model;
                // otherwise the button toggles between pause and play.
                PlayerView.PlaybackState.READY -> {
                    model.restartPlayback(playbackControlGlue.playerAdapter.getCurrentPosition())
                }
                PlayerView.PlaybackState.ENDED -> {
                    model.startPlayback()
                }
                else -> {
                    if (model.playbackControlGlue.playerAdapter.isPlaying()) {
                        playbackControlGlue.pause()
                    } else {
                        playbackControlGlue.play()
                    }
                }
            }
        }
    })

    internal val videoDetailsUiActions = VideoDetailsUiActions(this)
    lateinit var constraints: VideoDetailConstraints
    internal lateinit var playbackControlGlue: PlaybackControlGlue
    internal var itemActionDialog: ItemActionsDialog? = null

    /**
     * Time the fragment last left PiP. Starting at 0 makes inPipModeOrJustLeft false until PiP has
     * been used, because now minus 0 is far above 200 ms.
     */
    private var leftPipTimeMillis: Long = 0

    //region Lifecycle events

    override fun onCreate(savedInstanceState: Bundle?) {
        // The activity is cast to HomeActivity, so hosting this fragment elsewhere throws
        // ClassCastException.
        super.onCreate(savedInstanceState)

        (activity as HomeActivity).run {
            setOnTryAgainListener(onTryAgainListener)
            registerBluetoothMediaSessionHandler(bluetoothMediaSessionHandler)
        }

        // Loading waits inside launchWhenStarted, so it runs after the view and constraints exist.
        loadVideoFromBundle(requireArguments())
        // The isInFullscreen check stops the fullscreen entry from repeating when the retained
        // model state is already fullscreen. Disabling the orientation manager first keeps it from
        // overriding the forced landscape.
        if (arguments?.getBoolean(START_FULLSCREEN_EXTRA, false) == true && !isInFullscreen) {
            enterFullscreenLayout()
            orientationManager.disable()
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _detailsBinding = FragmentVideoDetailBinding.inflate(inflater, container, false)
        // The player binding wraps a sub-view of the details layout, so both bindings share one
        // inflation.
        _playerBinding = VideoDetailsPlayerContainerBinding.bind(detailsBinding.root.findViewById(R.id.video_player_container))
        return createModalContainer(inflater, detailsBinding.root, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        EspressoIdlingResource.increment()
        // The model reaches the UI only while the view exists; onDestroyView clears this
        // reference.
        model.uiActions = videoDetailsUiActions

        // Must run before any use of playbackControlGlue, which is lateinit and assigned at the
        // end of setupTransportControls; the media route callback and the state observer below
        // both depend on it.
        setupTransportControls()
        setupCollapsedDetailsViews()

        // Built after the view exists because it needs a view context and modalWidth; later layout
        // code applies it to detailsBinding.container.
        constraints = VideoDetailConstraints(view.context, modalWidth)
        detailsBinding.viewPager.adapter = VideoPagerAdapter(VideoDetailsFragmentPagerCallback(this))
        detailsBinding.tabLayout.syncWith(detailsBinding.viewPager)
        playerBinding.videoCloseButton.onClick { videoDetailsUiActions.close() }

        // repeatOnLifecycle cancels these collectors on stop and restarts them on start. The final
        // collect suspends this block, so it must stay after the launches.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { model.itemDetailsViewState.collect { itemsDetailsAdapter.submitList(listOfNotNull(it)) } }
                launch { model.itemContentFlow.collectLatest { itemsPagingAdapter.submitData(it) } }
                // Each loading emission rebuilds the playback tab state around the same adapter
                // instances, and videoTabsFlow merges it with the comments tab state.
                launch { model.isLoading.collect { _playbackSettingsTabState.value = VideoDetailTab.PlaybackSettingsTab.State(ItemContentView.State(itemsDetailsAdapter, itemsPagingAdapter, it)) } }
                launch(block = VideoDetailsFragmentDialogMessageCollector(this@VideoDetailsFragment))
                launch(block = VideoDetailsFragmentCollapsedDetailsCollector(this@VideoDetailsFragment))
                launch(block = VideoDetailsFragmentPlaybackFailureCollector(this@VideoDetailsFragment))
                launch(block = VideoDetailsFragmentCommentsControllerCollector(this@VideoDetailsFragment))
                launch { model.commentsPagerFlow.collectLatest(VideoDetailsFragmentCommentsPageSubmitter(this@VideoDetailsFragment)) }
                model.playerViewState.collect { playerViewStateObserver(it) }
            }
        }

        VHXApplication.castManager?.addCastManagerListener(castManagerListener)
        VHXApplication.player.addVideoPlayerListener(videoPlayerListener)

        playerBinding.videoCloseButton.setViewCutoutInsetListener()
        // Registered here without flags; onStart re-adds it with discovery and onStop drops
        // discovery again, so route scanning runs only while started.
        playbackControlGlue.addMediaRouteCallback()

        // A change in unlocked products can change both the call-to-action buttons and whether
        // commenting is allowed.
        AccessApiClient.unlockedProductIdsLiveData.observe(viewLifecycleOwner, {
            model.updateCallToActions()
            updateCommentsPermission()
        })

        detailsBinding.viewPager.registerOnPageChangeCallback(
            object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    // Page 1 holds the comment box, so moving to any other page hides its
                    // keyboard.
                    if (position != 1) {
                        val commentBox = view.findViewById<CommentBox>(R.id.comment_box)
                        commentBox?.hideKeyboard()
                    }
                }
            }
        )
    }

    private fun updateCommentsPermission() {
        // canComment falls back to false when no video context is loaded yet.
        _commentsTabState.value = _commentsTabState.value?.copy(
            canComment = model.videoContext.value?.let { AccessController.canComment(it) } ?: false
        )
    }

    override fun onStart() {
        playbackControlGlue.addMediaRouteCallback(MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY)
        super.onStart()
    }

    override fun onResume() {
        super.onResume()
        // Clears the cast playlist that onPause sets while connected and keeps the screen on while
        // visible. Bars are re-hidden when resuming fullscreen from PiP.
        homeActivity?.run {
            setCastPlaylist(emptyList())
            window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            if (isInFullscreen && inPipModeOrJustLeft) {
                setSystemBarsVisible(false)
            }
        }

        // On phones, casting keeps rotation disabled and skips the orientation manager's resume.
        if (!allowRotationWhenCasting && playbackControlGlue.playerAdapter.isCasting()) {
            orientationManager.disable()
            return
        }
        // Trailers keep their forced orientation and never resume the manager here.
        if (!isTrailer) {
            context?.let { orientationManager.onResume(it) }
        }
    }

    override fun onPause() {
        super.onPause()
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // While connected to a cast device, the current playlist, or an empty list when none, is
        // handed to the activity.
        if (VHXApplication.castManager?.isConnected == true) {
            val playlist = model.playlist.value ?: emptyList()
            homeActivity?.setCastPlaylist(playlist)
        }

        itemActionDialog?.dismiss()
        dismissPlaybackSettingsDialog()
        dismissSubtitlesDialog()

        // Play state is saved before the orientation manager pauses and before any open comment
        // detail is popped.
        model.savePlayState()

        context?.let { orientationManager.onPause(it) }
        closeCommentDetailFragmentIfOpen()
    }

    override fun onStop() {
        playbackControlGlue.addMediaRouteCallback()
        // Records whether playback was running at stop; onVideoLoaded passes this to
        // ShouldPlayInteractor.
        model.playbackRequested = VHXApplication.player.isPlaying
        super.onStop()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops any queued fade so the handler does not fire after the views are gone.
        handler.removeCallbacksAndMessages(null)
        VHXApplication.castManager?.removeCastManagerListener(castManagerListener)
        VHXApplication.player.removeVideoPlayerListener(videoPlayerListener)
        // Removes the glue listeners that setupTransportControls added, matching each add with a
        // remove.
        VHXApplication.player.removeVideoPlayerListener(playbackControlGlue.playerEventListener)
        VHXApplication.player.removeVideoPlayerAdListener(playbackControlGlue.playerAdEventListener)
        playbackControlGlue.release()
        // Detaches the player from the video container before the bindings are nulled below.
        playbackControlGlue.setupPlayerView(null)
        homeActivity?.updatePipParams()

        homeActivity?.run {
            removeOnTryAgainListener()
            unregisterBluetoothMediaSessionHandler(bluetoothMediaSessionHandler)
        }
        playbackControlGlue.removeMediaRouteCallback()
        // Bindings are cleared last because every earlier call in this method still reads them.
        _detailsBinding = null
        _playerBinding = null
        model.uiActions = null
    }
    //endregion

    //region Fullscreen
    @Suppress("DEPRECATION")
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode)
        playbackControlGlue.notifyPictureInPictureModeChanged(isInPictureInPictureMode)
        // When only CREATED, for example after PiP is closed with the fragment stopped, the layout
        // leaves fullscreen and the receiver is dropped instead of registered.
        if (lifecycle.currentState == Lifecycle.State.CREATED) {
            exitFullscreenLayout(broadcast = true)
            unregisterPipReceiver()
            return
        }
        if (isInPictureInPictureMode) {
            // Dialogs are dismissed when entering PiP because the window is too small to use them.
            activity?.registerReceiver(pipActionsReceiver, IntentFilter("media_control"))
            dismissPlaybackSettingsDialog()
        } else {
            // Starts the 200 ms window used by inPipModeOrJustLeft.
            leftPipTimeMillis = System.currentTimeMillis()
            unregisterPipReceiver()
        }
    }

    private fun unregisterPipReceiver() {
        // Unregistering a receiver that was never registered throws IllegalArgumentException,
        // which is ignored; any other failure is logged.
        try {
            activity?.unregisterReceiver(pipActionsReceiver)
        } catch (e: IllegalArgumentException) {
            // Receiver was not registered
        } catch (e: Exception) {
            AnalyticsClient.logException(e)
        }
    }

    /**
     * If PiP is left at t = 1000 ms, a change at 1150 still counts (150 ≤ 200), but one at 1250
     * does not.
     */
    private val inPipModeOrJustLeft: Boolean
        get() = isInPictureInPictureMode || System.currentTimeMillis() - leftPipTimeMillis <= 200L

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // In PiP the layout goes fullscreen at once, with no posting, and orientation rules are
        // skipped.
        if (isInPictureInPictureMode) {
            if (!isInFullscreen) {
                enterFullscreenLayout(broadcast = false)
            }
            return
        }

        when (newConfig.orientation) {
            Configuration.ORIENTATION_PORTRAIT -> {
                // In portrait, phones always leave fullscreen; tablets leave only when not
                // collapsed, so a collapsed tablet player keeps its layout.
                if (!Device.isTablet() || !constraints.isCollapsed) {
                    exitFullscreenLayout()
                }
            }
            else -> {
                // In landscape, only phones enter fullscreen automatically, and not in PiP or
                // right after leaving it; tablets wait for the fullscreen button.
                if (Device.isPhone() && !inPipModeOrJustLeft) {
                    enterFullscreenLayout()
                }
            }
        }
    }

    internal fun setOrientation(orientation: Int) {
        // Does nothing when detached from an activity.
        val activity = activity ?: return
        activity.requestedOrientation = orientation
    }

    private fun enterFullscreenLayout(broadcast: Boolean = true) {
        if (broadcast) {
            // With broadcast = true, the method posts itself with broadcast = false on the RxJava
            // main-thread scheduler, so the layout change runs on a later loop turn; a direct call
            // with false applies it at once.
            AndroidSchedulers.mainThread().scheduleDirect {
                enterFullscreenLayout(broadcast = false)
            }
            return
        }

        // Fullscreen paddings come from dimensions. The continuous-play popup gets no top padding
        // and the other two containers get all four sides.
        val horizontalSystemInsets = VHXApplication.res.getDimensionPixelSize(R.dimen.fullscreen_controls_horizontal_padding)
        val verticalSystemInsets = VHXApplication.res.getDimensionPixelSize(R.dimen.fullscreen_controls_vertical_padding)
        playerBinding.playerView.controlsContainer.setPadding(horizontalSystemInsets, verticalSystemInsets, horizontalSystemInsets, verticalSystemInsets)
        playerBinding.playerView.continuousPopupContainer.setPadding(horizontalSystemInsets, 0, horizontalSystemInsets, verticalSystemInsets)
        playerBinding.videoCloseButtonContainer.setPadding(horizontalSystemInsets, verticalSystemInsets, horizontalSystemInsets, verticalSystemInsets)

        setSystemBarsVisible(false)
        constraints.applyConstraints(detailsBinding.container, VideoDetailConstraints.State.FULL_SCREEN)
        setUseModalLayout(false)
        // The glue is told last, after bars, constraints and modal mode are already updated.
        playbackControlGlue.notifyFullscreenStateChanged(true)
    }

    private fun exitFullscreenLayout(broadcast: Boolean = true) {
        if (broadcast) {
            // Same posting pattern as enterFullscreenLayout.
            AndroidSchedulers.mainThread().scheduleDirect {
                exitFullscreenLayout(broadcast = false)
            }
            return
        }

        playerBinding.playerView.controlsContainer.setPadding(0, 0, 0, 0)
        playerBinding.playerView.continuousPopupContainer.setPadding(0, 0, 0, 0)
        playerBinding.videoCloseButtonContainer.setPadding(0, 0, 0, 0)
        setSystemBarsVisible(true)
        constraints.applyConstraints(detailsBinding.container, VideoDetailConstraints.State.EXPANDED)
        // Modal mode comes back only on tablets; phones stay edge to edge when expanded.
        setUseModalLayout(Device.isTablet())
        playbackControlGlue.notifyFullscreenStateChanged(false)
    }

    /**
     * Does nothing if the root has no insets controller. Swiping shows hidden bars briefly in
     * either path.
     */
    private fun setSystemBarsVisible(visible: Boolean) {
        ViewCompat.getWindowInsetsController(detailsBinding.root)?.run {
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            if (visible) {
                show(WindowInsetsCompat.Type.systemBars())
            } else {
                // API 30 and above hide bars through the controller; older versions use
                // immersive-sticky decor flags plus FLAG_FULLSCREEN.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    hide(WindowInsetsCompat.Type.systemBars())
                } else {
                    @Suppress("DEPRECATION")
                    activity?.run {
                        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        window.setFlags(
                                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                WindowManager.LayoutParams.FLAG_FULLSCREEN
                        )
                    }
                }
            }
        }
    }
    //endregion

    override fun onBackPressed(): Boolean {
        // Checks run in a fixed order: fullscreen, collapsed, open comment detail, playback
        // history, then dismissal. A true return stops the back press here.
        if (isInFullscreen) {
            orientationManager.undoOrientationChanges()
            setSystemBarsVisible(true)
            // Non-trailers consume the press after undoing orientation. Trailers return false so
            // the press goes on and closes the screen.
            return !isTrailer
        }

        if (constraints.isCollapsed) {
            videoDetailsUiActions.expand()
            return true
        }

        // Popping a comment detail also refreshes the list so edits made there appear.
        if (closeCommentDetailFragmentIfOpen()) {
            commentsPagingAdapter?.refresh()
            return true
        }

        // Returns true when the model moved back to an earlier video from its history; the
        // previous video autoplays under the same rule as playlist selection.
        val shouldGoBackInHistory = model.skipPrevious(preferences.autoplay || playbackControlGlue.playerAdapter.isPlaying())
        if (shouldGoBackInHistory) {
            return true
        }

        (parentFragmentManager.findFragmentByTag("tv.vhx.video.metadata.MetadataSearchFragment") as? MetadataSearchFragment)?.refreshIfEmpty()
        // The screen is about to close, so listeners hear DISMISSED.
        notifyUiStateChangeToChildFragments(VideoDetailUiStateListener.UiState.DISMISSED)
        return false
    }

    internal fun getContextParent(): ContextParent? =
        model.videoContext.value?.parent

    /**
     * Cancels only the fade message and leaves other handler work alone.
     */
    private fun stopPlaybackControlsFadeTimer() {
        handler.removeMessages(START_FADE_OUT)
    }

    private fun startPlaybackControlsFadeTimer(fadeOutTimeout: Int) {
        // Removing first means a new timer replaces any pending one instead of stacking; the
        // timeout is in milliseconds.
        handler.removeMessages(START_FADE_OUT)
        handler.sendEmptyMessageDelayed(START_FADE_OUT, fadeOutTimeout.toLong())
    }

    private fun setupCollapsedDetailsViews() {
        playerBinding.collapsedCloseButton.setOnClickListener {
            videoDetailsUiActions.close()
        }
        playerBinding.videoThumbnailCollapsed.setOnClickListener {
            videoDetailsUiActions.expand()
        }
        playerBinding.collapsedInfoContainer.setOnClickListener {
            videoDetailsUiActions.expand()
        }
    }

    private fun setupTransportControls() {
        // The glue belongs to the view model and is kept there across view recreation; this method
        // wires it to the new views and assigns the field last.
        val playbackControlGlue = model.playbackControlGlue
        VHXApplication.player.addVideoPlayerListener(playbackControlGlue.playerEventListener)
        VHXApplication.player.addVideoPlayerAdListener(playbackControlGlue.playerAdEventListener)
        playbackControlGlue.setupPlayerView(playerBinding.playerView.videoContainer)
        playbackControlGlue.setUpMediaRouteButton(playerBinding.playerView.castMediaButton)
        // Skip actions first close comment detail or return to page 0, so the next video does not
        // open on a stale comment.
        playbackControlGlue.actionCallback = { action ->
            when (action) {
                is PlaybackControlGlue.Action.Subtitle -> {
                    showSubtitleDialog()
                }
                PlaybackControlGlue.Action.FullScreen -> {
                    onFullscreenButtonClicked()
                }
                PlaybackControlGlue.Action.AdTapped -> {
                    onSingleTap()
                }
                PlaybackControlGlue.Action.SkipNext -> {
                    closeCommentFragmentAndHideSoftKeyboard()
                    model.skipNext()
                }
                PlaybackControlGlue.Action.SkipPrevious -> {
                    closeCommentFragmentAndHideSoftKeyboard()
                    model.skipPrevious(true)
                }
                PlaybackControlGlue.Action.StartPlayback -> {
                    model.startPlayback()
                }
                is PlaybackControlGlue.Action.RestartPlayback -> {
                    model.restartPlayback(action.initialTimeCode)
                }
                PlaybackControlGlue.Action.PlaybackSettings -> {
                    showPlaybackSettingsDialog()
                }
            }
        }

        playerBinding.playerView.setPlayerControlsListener(playbackControlGlue.controlsListener)
        // A single tap runs onSingleTap; the second lambda runs toggleScaleAndControlsVisibility,
        // on both the controls container and the player root.
        playerBinding.playerView.controlsContainer.onTapListener(onSingleTap) {
            toggleScaleAndControlsVisibility()
        }
        playerBinding.root.onTapListener(onSingleTap) {
            toggleScaleAndControlsVisibility()
        }

        this.playbackControlGlue = playbackControlGlue
    }

    private fun onFullscreenButtonClicked() {
        // Tablets switch orientation and layout directly. Phones only request an orientation, and
        // onConfigurationChanged then switches the layout.
        if (Device.isTablet()) {
            if (isInFullscreen) {
                setOrientation(ActivityInfo.SCREEN_ORIENTATION_USER)
                exitFullscreenLayout()
            } else {
                setOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE)
                enterFullscreenLayout()
            }
        } else {
            if (isInFullscreen) {
                setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            } else {
                setOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE)
            }
        }
    }

    private fun showPlaybackSettingsDialog() {
        PlaybackPreferencesDialog().show(childFragmentManager, "tv.vhx.video.playback.preferences.PlaybackSettingsDialog")
        hideFullScreenSystemBarWithDelay()
    }

    private fun hideFullScreenSystemBarWithDelay(timeInMillis: Long = 200L) {
        // Outside fullscreen nothing is scheduled. Otherwise the bars are hidden again 200 ms
        // after a dialog shows, by default.
        if (!isInFullscreen) return
        Handler(Looper.getMainLooper()).postDelayed({
            setSystemBarsVisible(false)
        }, timeInMillis)
    }

    private fun dismissPlaybackSettingsDialog() {
        val playbackSettingsDialog = childFragmentManager.findFragmentByTag("tv.vhx.video.playback.preferences.PlaybackSettingsDialog")
        (playbackSettingsDialog as? PlaybackPreferencesDialog)?.dismiss()
    }

    private fun closeCommentFragmentAndHideSoftKeyboard() {
        findViewById<CommentBox>(R.id.comment_box)?.hideKeyboard()
        // When no comment detail was open, the pager goes back to the first page.
        if (!closeCommentDetailFragmentIfOpen()) {
            detailsBinding.viewPager.setCurrentItem(0)
        }
    }

    private fun toggleScaleAndControlsVisibility() {
        // In fullscreen the gesture changes the video scale type; otherwise it behaves like a
        // single tap.
        if (isInFullscreen) {
            VHXApplication.player.toggleScaleType()
        } else {
            onSingleTap()
        }
    }

    private fun showSubtitleDialog() {
        SubtitlesDialog().show(childFragmentManager, "tv.vhx.video.playback.preferences.SubtitlesDialog")
        hideFullScreenSystemBarWithDelay()
    }

    private fun dismissSubtitlesDialog() {
        val subtitlesDialog = childFragmentManager.findFragmentByTag("tv.vhx.video.playback.preferences.SubtitlesDialog")
        (subtitlesDialog as? SubtitlesDialog)?.dismiss()
    }

    //region Error handling
    internal fun handleError(error: VHXPlayerService.Reason) {
        // Concurrent limits publish a fragment result, and missing files get a dialog whose two
        // callbacks start or stop a download of the current item. Unauthorized goes to the model,
        // VideoNotFound under a product asks for purchase and otherwise toasts and goes back, and
        // OfflinePlaybackUnavailable is ignored.
        when (error) {
            is VHXPlayerService.Reason.ConcurrentLimitExceeded -> showConcurrentViewingDialog(error.errorResponse)
            VHXPlayerService.Reason.FileNotFound -> showFileNotFoundError({
                model.videoContext.value?.item?.let { DLManager.download(it.id) }
            }, {
                model.videoContext.value?.item?.let { DLManager.stop(it.id) }
            })
            VHXPlayerService.Reason.UnsupportedDrmLicense -> showUnsupportedDrmError()
            is VHXPlayerService.Reason.Unauthorized -> model.onWatchAccessDenied()
            VHXPlayerService.Reason.Unknown -> VHXApplication.showToast(error.message.toString())
            VHXPlayerService.Reason.VideoNotFound -> {
                when (getContextParent()) {
                    is ContextParent.Product -> {
                        model.videoContext.value?.let { videoDetailsUiActions.onAccessDenied(AccessResult.AccessDenied.RequiresPurchase(it)) }
                    }
                    else -> {
                        VHXApplication.showToast(R.string.video_player_playback_generic_message_error)
                        activity?.onBackPressed()
                    }
                }
            }
            VHXPlayerService.Reason.OfflinePlaybackUnavailable -> Unit
            VHXPlayerService.Reason.GeoBlocked -> showGeoBlockedError { activity?.onBackPressed() }
        }
    }

    private fun showConcurrentViewingDialog(error: ErrorResponse) {
        // Orientation is undone first. The shared player is removed only for non-trailers, then a
        // "concurrent_view" result carries the video id, trailer flag and this fragment's tag.
        orientationManager.undoOrientationChanges()
        if (!isTrailer) {
            VHXApplication.player.removeVideoPlayer()
        }
        val args = bundleOf(
            "concurrent_action_key" to "device_count",
            "video_id" to model.videoContext.value?.item?.id,
            "is_trailer" to isTrailer,
            "source_tag" to tag
        )
        // device_count is added only when the error details include a limit.
        error.details?.limit?.let { args.putInt("device_count", it) }
        setFragmentResult("concurrent_view", args)
    }
    //endregion

    //region Commenting
    internal val commentsPagingAdapter: CommentsPagingAdapter?
        get() = (_detailsBinding?.viewPager?.adapter as? VideoPagerAdapter)?.commentsPagingAdapter

    private fun updateCommentsViewIsPostingState(isPosting: Boolean) {
        // A no-op while the comments tab state is still null.
        _commentsTabState.value = _commentsTabState.value?.copy(isPosting = isPosting)
    }

    internal fun onCommentsViewAction(action: CommentsView.CommentsAction) {
        when (action) {
            is CommentsView.CommentsAction.Post -> {
                // Posting is set true before the call and false in the callback whatever the
                // result, so the view never stays stuck in posting.
                updateCommentsViewIsPostingState(true)
                model.commentsController.value?.post(action.content) { result ->
                    updateCommentsViewIsPostingState(false)
                    when (result) {
                        is CommentsController.Result.Failed -> {
                            videoDetailsUiActions.showPostCommentErrorMessage(result.reason)
                        }
                        CommentsController.Result.NeedPermission -> {
                            onRequestPermissionToComment()
                        }
                        CommentsController.Result.Success -> {
                            commentsPagingAdapter?.refresh()
                        }
                    }
                }
            }
            is CommentsView.CommentsAction.RequestPermission -> {
                onRequestPermissionToComment()
            }
            CommentsView.CommentsAction.Dismiss -> Unit
        }
    }

    private fun onRequestPermissionToComment() {
        model.onCommentAccessDenied()
    }

    internal fun onAdapterAction(action: CommentsPagingAdapter.Action) {
        when (action) {
            is CommentsPagingAdapter.Action.SelectedComment -> {
                // Added to the child back stack under the name
                // "tv.vhx.comment.CommentDetailFragment", which is the name
                // closeCommentDetailFragmentIfOpen pops. commitAllowingStateLoss lets the commit
                // go through after state is saved.
                val commentDetailFragment = CommentDetailFragment.newInstance(action.comment, getContextParent(), {
                    when (it) {
                        is CommentDetailFragment.Action.RequestPermission -> {
                            onRequestPermissionToComment()
                        }
                    }
                })
                childFragmentManager.beginTransaction().apply {
                    setReorderingAllowed(true)
                    setCustomAnimations(R.anim.push_up_in, 0, 0, R.anim.push_down_out)
                    add(R.id.video_info_container, commentDetailFragment, "tv.vhx.comment.CommentDetailFragment")
                    addToBackStack("tv.vhx.comment.CommentDetailFragment")
                    commitAllowingStateLoss()
                }
            }
            is CommentsPagingAdapter.Action.LongPressedComment -> {
                // do not open options dialog when user long pressed deleted comment
                if (action.comment.wasDeleted) return
                // Hides the keyboard before the options sheet opens over the comments.
                view?.run {
                    ViewCompat.getWindowInsetsController(this)?.hide(WindowInsetsCompat.Type.ime())
                }

                // Uses the activity's support fragment manager when the context is HomeActivity,
                // otherwise null.
                CommentOptionsBottomSheetDialog(action.comment, (context as? HomeActivity)?.supportFragmentManager).apply {
                    @Suppress("UNCHECKED_CAST")
                    setItemSelectedListener(commentOptionsListener.getOptionsListener() as (Any?) -> Unit)
                    show()
                }
            }
            CommentsPagingAdapter.Action.Retry -> {
                commentsPagingAdapter?.retry()
            }
        }
    }
    //endregion

    internal fun sendScreenEvent() {
        // Sends nothing when no item is loaded.
        model.videoContext.value?.item?.let { video ->
            val item = video.extractRealItem()
            // The parent falls back from the context parent, to the first unlocked product, to the
            // first product, then to null. For productIds [3, 8] with only 8 unlocked, the parent
            // is Product(8).
            val parent = getContextParent() ?: video.firstUnlockedProductId()?.let { ContextParent.Product(it) }
                ?: video.productIds?.firstOrNull()?.let { ContextParent.Product(it) }
            AnalyticsClient.sendScreenEvent(
                if (item is LiveEvent) Screen.LIVE_EVENT else Screen.VIDEO_MOBILE,
                item.id,
                AnalyticsItemType.Video,
                parent
            )
        }
    }

    private fun OttVideo.firstUnlockedProductId(): Long? =
        productIds?.firstOrNull { AccessController.isProductUnlocked(it) }

    /**
     * Covers the activity's fragments and this fragment's children; orEmpty keeps it working when
     * detached.
     */
    internal fun notifyUiStateChangeToChildFragments(state: VideoDetailUiStateListener.UiState) {
        (activity?.supportFragmentManager?.fragments.orEmpty() + childFragmentManager.fragments).forEach { fragment ->
            (fragment as? VideoDetailUiStateListener)?.onVideoDetailUiStateChanged(state)
        }
    }

    /**
     * Public so new arguments can switch content; the arguments are replaced inside
     * launchWhenStarted, so the switch waits until started.
     */
    fun loadVideoFromBundle(args: Bundle) {
        lifecycleScope.launchWhenStarted {
            arguments = args
            val liveEventId = requireArguments().getLong(LIVE_EVENT_ID_EXTRA)
            val videoId = requireArguments().getLong(VIDEO_ID_EXTRA)
            val contextItemId = model.videoContext.value?.item?.id
            when {
                // Live event id 5 with current item 5 matches neither load branch, because
                // liveEventId is not 0, so playback restarts at the current position. Video id 7
                // with current item 7 restarts the same way.
                liveEventId != 0L && (contextItemId == null || liveEventId != contextItemId) -> {
                    model.loadLiveEvent(liveEventId)
                }
                liveEventId == 0L && (contextItemId == null || videoId != contextItemId) -> {
                    model.loadVideo(videoId)
                }
                else -> {
                    model.restartPlayback(playbackControlGlue.playerAdapter.getCurrentPosition())
                }
            }

            // A collapsed player is expanded, passing whether the current context item id equals
            // the requested video id.
            if (constraints.isCollapsed) {
                videoDetailsUiActions.expand(model.videoContext.value?.item?.id == videoId)
            }
        }
    }

    private fun closeCommentDetailFragmentIfOpen(): Boolean {
        return try {
            // Pops the detail and anything above it by name and returns whether anything was
            // popped.
            childFragmentManager.popBackStackImmediate("tv.vhx.comment.CommentDetailFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE)
        } catch (ise: IllegalStateException) {
            // After onSaveInstanceState an immediate pop throws IllegalStateException; it is
            // logged and reported as nothing closed.
            debugLog("Attempting to popBackStackImmediate() after onSaveInstanceState()")
            ise.printStackTrace()
            false
        }
    }
}
