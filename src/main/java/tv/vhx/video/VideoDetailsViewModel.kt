/*
 * Drives a video details screen: it loads a video by id (directly or through a live event),
 * publishes the details panel, collapsed header, call-to-action buttons, comments and up-next
 * playlist as StateFlows, and prepares or starts playback through a PlaybackControlGlue. loadVideo
 * is the entry point. It cancels pending Rx work, fetches the video, works out pre-order mode,
 * rebuilds the UI states and then either starts playback or only preloads the playback info.
 * Playback info is read from the offline store first and falls back to the remote API, then paired
 * with a start position and a timeout. The playlist and comments come from Paging pagers whose
 * sources are invalidated when the current video, its comments controller or the playlist changes.
 */
package tv.vhx.video

import android.graphics.Rect
import android.media.MediaCodec
import android.net.Uri
import android.text.SpannableString
import androidx.annotation.StringRes
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.asFlow
import androidx.lifecycle.viewModelScope
import androidx.paging.InvalidatingPagingSourceFactory
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.PagingSource
import androidx.paging.PagingState
import androidx.paging.cachedIn
import androidx.paging.filter
import androidx.paging.map
import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.core.SimpleVimeoVideoPlayerListener
import com.valrebex.player.ott.api.OttClient
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.LiveStatus
import com.valrebex.player.ott.models.video.OttStreamProvider
import com.valrebex.player.ott.models.video.OttVideo
import com.valrebex.player.ott.models.video.metadata.SearchableMetadata
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.combine as flowCombine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.await
import retrofit2.HttpException
import tv.vhx.EspressoIdlingResource
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.item.MetadataHolder
import tv.vhx.api.models.item.getDescriptionHtml
import tv.vhx.api.models.item.getListThumbnailOrBlank
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.live.LiveEventVideo
import tv.vhx.comment.CommentsPagingAdapter
import tv.vhx.controllers.CommentsController
import tv.vhx.controllers.ItemActionsController
import tv.vhx.controllers.access.AccessController
import tv.vhx.controllers.access.AccessResult
import tv.vhx.extension.debugLog
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.navigation.NavigationTarget
import tv.vhx.routing.CallToActionRouter
import tv.vhx.api.response.ItemsPage
import tv.vhx.tv.data.CountableItemsPagingSource
import tv.vhx.ui.item.toUpNextContext
import tv.vhx.ui.dialog.SortItemsDialogFactory
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.ItemDetailsView
import tv.vhx.ui.item.action.CallToAction
import tv.vhx.ui.item.action.CallToActionButton
import tv.vhx.ui.item.action.CallToActionContainer
import tv.vhx.ui.item.action.CallToActionFactory
import tv.vhx.ui.item.header.ItemHeaderView
import tv.vhx.ui.item.header.ItemHeaderViewStateFactory
import tv.vhx.ui.item.isOnlyOnPreOrder
import tv.vhx.ui.item.listing.ItemsPagingAdapter
import tv.vhx.util.ConnectivityHelper
import tv.vhx.util.DateUtils
import tv.vhx.util.download.DLManager
import tv.vhx.util.download.offlineContentApi
import tv.vhx.video.playback.VHXPlayerService
import tv.vhx.video.player.PlaybackControlGlue
import tv.vhx.video.player.PlayerAdapter
import tv.vhx.video.player.PlayerView
import java.net.HttpURLConnection
import java.util.Date
import java.util.Stack
import java.util.concurrent.TimeUnit
import kotlin.time.Duration.Companion.seconds

/**
 * The constructor takes the collection or category the screen was opened from (or null) and
 * whether it plays a trailer. Trailers skip the details, call-to-action, playlist and comments
 * states, and the trailer flag is also forwarded into every PlaybackInfo.
 */
class VideoDetailsViewModel constructor(
    private val originalContextParent: ContextParent?,
    val isTrailer: Boolean
) : ViewModel() {
    companion object {
        /**
         * Passed to Rx retry, so a failed OTT video fetch is attempted at most twice in total.
         */
        private const val VIDEO_INFO_FETCH_RETRY_COUNT = 1L

        /**
         * In seconds: how long a first load of a new local video may take before loadPlaybackInfo
         * fails with a timeout error.
         */
        private const val START_LOCAL_PLAYBACK_TIMEOUT = 15L
        /**
         * In seconds, for the same wait while casting.
         */
        private const val START_CAST_PLAYBACK_TIMEOUT = 25L

        const val TAG = "VideoDetailsViewModel"
    }

    /**
     * The playlist source most recently created by the playlist pager. It is held so that ordering
     * changes, playlist changes and loadPlaylist can invalidate it or call load on it directly.
     */
    private var latestPlaylistSource: PagingSource<Int, Item>? = null

    /**
     * Set by the hosting screen. Every call goes through ?., so while this is null, navigation,
     * dialogs and close requests are silently dropped.
     */
    var uiActions: UiActions? = null

    /**
     * The listener counting a view for the video being played. startPlayback replaces it, and
     * onCleared removes it from the shared player.
     */
    private var videoWatchedPlayerListener: VideoWatchedPlayerListener? = null

    private val siteApiClient = BrandInteractor.siteApiClient

    private val callToActionRouter = CallToActionRouter(Screen.VIDEO_MOBILE)

    private val _commentsController = MutableStateFlow<CommentsController?>(null)

    val commentsController: StateFlow<CommentsController?> = _commentsController

    private val preferences = VHXApplication.preferences

    private val compositeDisposable = CompositeDisposable()

    /**
     * Ids of videos left through skipNext, newest on top. skipPrevious pops from it. While it is
     * non-empty, getContextParent stops returning the original parent unchanged.
     */
    val videoHistoryBackStack = Stack<Long>()

    private val _itemDetailsViewState = MutableStateFlow<ItemDetailsView.State?>(null)

    val itemDetailsViewState: StateFlow<ItemDetailsView.State?> = _itemDetailsViewState

    private val _collapsedDetailsViewState = MutableStateFlow<CollapsedDetailsViewState?>(null)

    val collapsedDetailsViewState: StateFlow<CollapsedDetailsViewState?> = _collapsedDetailsViewState

    /**
     * One-shot dialog content (title and message) for the screen to show, such as pre-order or
     * purchase-unavailable notices.
     */
    val dialogMessage = MutableStateFlow<VideoDetailsFragment.State.DialogValues?>(null)

    private val _playbackFailureReason = MutableStateFlow<VHXPlayerService.Reason?>(null)

    val playbackFailureReason: StateFlow<VHXPlayerService.Reason?> = _playbackFailureReason

    private val _isLoadingVideo = MutableStateFlow(true)
    private val _isLoadingPlaylist = MutableStateFlow(true)
    private val _isLoadingCallToAction = MutableStateFlow(true)
    /**
     * Emits true while any of the video, playlist or call-to-action loads is running. For example,
     * with video done (false), playlist still loading (true) and CTAs done (false), it emits true.
     * distinctUntilChanged drops repeated values.
     */
    val isLoading: Flow<Boolean> = combine(
        _isLoadingVideo,
        _isLoadingPlaylist,
        _isLoadingCallToAction
    ) { isLoadingVideo, isLoadingPlaylist, isLoadingCallToAction ->
        isLoadingVideo || isLoadingPlaylist || isLoadingCallToAction
    }.distinctUntilChanged()

    private val _videoContext = MutableStateFlow<ItemContext<OttVideo>?>(null)

    val videoContext: StateFlow<ItemContext<OttVideo>?> = _videoContext

    private val _preOrderMode = MutableStateFlow<PreOrderMode?>(null)

    /**
     * Whether the current video is only available as a pre-order. releaseDate is set only when
     * isEnabled is true. The default instance (disabled, no date) is used when the check fails.
     */
    data class PreOrderMode(
        val isEnabled: Boolean = false,
        val releaseDate: Date? = null
    )

    private val _playlist = MutableStateFlow<List<OttVideo>?>(null)

    val playlist: StateFlow<List<OttVideo>?> = _playlist

    /**
     * Builds each comments source from the current CommentsController. When there is none, because
     * comments are disabled or no video is loaded, it builds a source that returns one empty page
     * with no previous or next key, so the list is empty instead of failing. loadComments
     * invalidates the factory to switch sources.
     */
    private val commentsPagingSourceFactory = InvalidatingPagingSourceFactory {
        _commentsController.value?.createPagingSource() ?: object : PagingSource<Int, CommentsPagingAdapter.CommentItem>() {
            override fun getRefreshKey(state: PagingState<Int, CommentsPagingAdapter.CommentItem>): Int? {
                return null
            }

            override suspend fun load(params: LoadParams<Int>): LoadResult<Int, CommentsPagingAdapter.CommentItem> {
                return LoadResult.Page(emptyList(), null, null)
            }
        }
    }

    /**
     * Seeded from preferences. updateBlockedUsers re-reads preferences into it, so newly blocked
     * authors disappear without reloading the comments.
     */
    private val _blockedUsersFlow = MutableStateFlow(VHXApplication.preferences.blockedUsers())
    /**
     * Uses the private stateIn overload below, so the upstream is shared only while collected and
     * is kept for 5 seconds after the last collector leaves.
     */
    private val blockedUsersFlow = _blockedUsersFlow.stateIn(_blockedUsersFlow.value)

    /**
     * The paged comments are cached before being combined with the blocked-user set. Because of
     * this, a change in blocked users re-filters the cached pages instead of triggering a new
     * network load. The filtered result is cached again for the UI.
     */
    val commentsPagerFlow = Pager(
        config = PagingConfig(
            pageSize = 50,
            prefetchDistance = 10,
            enablePlaceholders = false,
        ),
        pagingSourceFactory = commentsPagingSourceFactory
    ).flow.cachedIn(viewModelScope).flowCombine(blockedUsersFlow) { pagingData, blockedUsers ->
        pagingData.filter { commentItem ->
            when(commentItem) {
                is CommentsPagingAdapter.CommentItem.Comment -> {
                    // Only comment entries are checked against blocked authors. Every other entry
                    // type passes the filter unchanged.
                    commentItem.comment.author.id !in blockedUsers
                }
                else -> {
                    true
                }
            }
        }
    }.cachedIn(viewModelScope)

    /**
     * Each new PagingSource is recorded in latestPlaylistSource as soon as the pager creates it,
     * so later invalidations reach the live one.
     */
    private val playlistPagerFlow = Pager(
        config = PagingConfig(
            pageSize = 50,
            prefetchDistance = 10,
            enablePlaceholders = false,
        ),
        pagingSourceFactory = {
            PlaylistPagingSource().also { latestPlaylistSource = it }
        }
    ).flow.cachedIn(viewModelScope)

    /**
     * Wraps each playlist item for the list adapter. If there is no current video or it has no
     * parent, items get a context with no parent. Otherwise, toContextItem attaches the current
     * parent when its id still equals the one read here.
     */
    val itemContentFlow: Flow<PagingData<ItemsPagingAdapter.ListItem>> = playlistPagerFlow.map<PagingData<Item>, PagingData<ItemsPagingAdapter.ListItem>> { pagingData ->
        val itemContext = videoContext.value ?: return@map pagingData.map { ItemsPagingAdapter.ListItem.Item(ItemContext(it)) }
        val contextId = itemContext.parent?.id ?: return@map pagingData.map { ItemsPagingAdapter.ListItem.Item(ItemContext(it)) }
        pagingData.map {
            it.toContextItem(contextId, true)
        }
    }.cachedIn(viewModelScope)

    private val _playerViewState = MutableStateFlow(PlayerView.State())

    val playerViewState: StateFlow<PlayerView.State> = _playerViewState

    /**
     * Changing the sort order invalidates the current playlist source, so the pager reloads from a
     * new one. Assigning the same value does nothing.
     */
    var ordering: SortItemsDialogFactory.Ordering = SortItemsDialogFactory.Ordering.Default
        set(value) {
            if (field != value) {
                field = value
                latestPlaylistSource?.invalidate()
            }
        }

    /**
     * Lets the playback glue ask what it can offer: previous is possible whenever the history
     * stack has an entry, and next whenever the playlist has at least one video.
     */
    private val mediaInfoProvider = object : PlaybackControlGlue.MediaInfoProvider {
        override fun isTrailer() = this@VideoDetailsViewModel.isTrailer

        override fun hasPreviousMedia() = !videoHistoryBackStack.isEmpty()

        override fun hasNextMedia() = !(playlist.value.isNullOrEmpty())
    }

    private val itemActionsController = ItemActionsController { Screen.VIDEO_MOBILE }

    fun getItemActionsController() = itemActionsController

    /**
     * Both collectors run for the lifetime of the ViewModel scope.
     */
    init {
        viewModelScope.launch {
            // Any playlist change, including being reset to null by loadPlaylist or filled by the
            // source's first page, invalidates the current playlist source. When the playlist is
            // filled by page 1, the new source that follows leaves it untouched because _playlist
            // is no longer null.
            playlist.collectLatest {
                latestPlaylistSource?.invalidate()
            }
        }

        viewModelScope.launch {
            // Refresh the CTAs when the unlocked products change
            AccessApiClient.unlockedProductIdsLiveData.asFlow().drop(1).collectLatest {
                updateCallToActions()
            }
        }
    }

    /**
     * A one-argument overload that fixes the scope to viewModelScope and the sharing policy to
     * WhileSubscribed with a 5000 ms stop timeout.
     */
    private fun <T> Flow<T>.stateIn(initialValue: T): StateFlow<T> {
        return stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5_000),
            initialValue
        )
    }

    /**
     * False both when pre-order mode is unknown (null) and when it is disabled.
     */
    private fun isOnPreOrderMode() = _preOrderMode.value?.isEnabled ?: false

    override fun onCleared() {
        super.onCleared()

        // The listener is registered on the application-wide player, which outlives this
        // ViewModel, so it has to be removed here. Clearing the disposables cancels any pending
        // playback, preload or play-state requests.
        videoWatchedPlayerListener?.let {
            VHXApplication.player.removeVideoPlayerListener(it)
        }
        compositeDisposable.clear()
    }

    /**
     * The first crypto error switches the shared stream provider to SD and restarts playback at
     * the current position. Because the flag is read through OttStreamProvider and not through
     * this instance, it stays set for later playback too. A second crypto error while SD is
     * already forced shows the HDCP message, and dismissing it stops playback in the ENDED state.
     */
    internal fun onCryptoException(cryptoException: MediaCodec.CryptoException) {
        if (!OttStreamProvider.forceSdQuality) {
            OttStreamProvider.forceSdQuality = true
            restartPlayback(playbackControlGlue.playerAdapter.getCurrentPosition())
        } else {
            uiActions?.showHdcpErrorMessage(cryptoException) { playbackControlGlue.stop(PlayerView.PlaybackState.ENDED) }
        }
    }

    data class CollapsedDetailsViewState(
        val thumbnail: String = "",
        val title: String = "",
        val subtitle: String = ""
    )

    /**
     * Builds the subtitle only from season data. The episode part is added only when a season
     * number exists. For season 2, episode 5, both formatted strings are joined with ", ". With no
     * season the subtitle is empty.
     */
    private fun buildCollapsedDetailsViewState(itemContext: ItemContext<OttVideo>): CollapsedDetailsViewState {
        val item = itemContext.item

        val subtitleParts = mutableListOf<String>()
        item.metadata?.season?.number?.let {
            val seasonTitle = String.format(
                VHXApplication.getString(R.string.general_item_detail_season_number_suffix_text),
                it
            )
            subtitleParts.add(seasonTitle)

            item.metadata?.season?.episodeNumber?.let {
                val episodeTitle = String.format(
                    VHXApplication.getString(R.string.general_item_detail_episode_number_suffix_text),
                    it
                )
                subtitleParts.add(episodeTitle)
            }
        }

        return CollapsedDetailsViewState(
            thumbnail = item.getListThumbnailOrBlank(),
            title = item.title ?: "",
            subtitle = subtitleParts.joinToString()
        )
    }

    /**
     * Cast, crew and tags are filled only when the item implements MetadataHolder, and are empty
     * lists otherwise. Header and detail actions are routed back to this ViewModel's handlers.
     */
    private fun buildItemDetailsViewState(itemContext: ItemContext<OttVideo>): ItemDetailsView.State {
        val item = itemContext.item

        return ItemDetailsView.State(
            ItemHeaderViewStateFactory.from(itemContext, ::onItemHeaderAction),
            descriptionState = SpannableString(item.getDescriptionHtml()),
            cast = (item as? MetadataHolder)?.metadata?.cast.orEmpty(),
            crew = (item as? MetadataHolder)?.metadata?.crew.orEmpty(),
            tags = (item as? MetadataHolder)?.metadata?.tags.orEmpty(),
            actionConsumer = ::onItemDetailsViewAction
        )
    }

    /**
     * Dispatches header actions. A live-event reference loads the latest video of the current
     * item's live event, and does nothing if the item is not a LiveEventVideo or has no latest
     * video. A collection reference opens that collection and closes this screen. Options opens
     * the action dialog, with the allowed actions depending on pre-order mode.
     */
    internal fun onItemHeaderAction(action: ItemHeaderView.State.Action) = when (action) {
        is ItemHeaderView.State.Action.ItemReferenceSelected -> {
            when (action.reference) {
                is ItemHeaderView.State.ItemReference.LiveEvent -> {
                    (videoContext.value?.item as? LiveEventVideo)?.liveEvent?.let {
                        it.latestVideo?.let { latestVideoReference ->
                            loadVideo(latestVideoReference.id)
                        }
                    }
                }
                is ItemHeaderView.State.ItemReference.Collection -> {
                    val isCategory = action.reference.parent is ContextParent.Collection.Category
                    uiActions?.openCollectionDetails(action.reference.id, isCategory)
                    uiActions?.close()
                }
            }
        }
        is ItemHeaderView.State.Action.MetadataSelected -> {
            uiActions?.openMetadataSearch(action.metadata)
        }
        ItemHeaderView.State.Action.OptionsSelected -> {
            videoContext.value?.let { itemContext ->
                uiActions?.showActionsDialog(
                    itemContext = itemContext,
                    actions = ItemActionsController.getAllowedActions(itemContext, isOnPreOrderMode())
                ) {
                    onAccessDenied(it)
                }
            }
        }
    }

    /**
     * Expand toggles between Collapsed and Expanded, while AlwaysExpanded stays as it is. If no
     * details state exists yet, the toggle is ignored.
     */
    internal fun onItemDetailsViewAction(action: ItemDetailsView.State.Action) {
        when (action) {
            is ItemDetailsView.State.Action.MetadataSelected -> {
                uiActions?.openMetadataSearch(action.searchableMetadata)
            }
            is ItemDetailsView.State.Action.ExpandButtonPressed -> {
                val newExpandState = when (action.currentState) {
                    ItemDetailsView.State.ExpandState.Collapsed -> ItemDetailsView.State.ExpandState.Expanded
                    ItemDetailsView.State.ExpandState.Expanded -> ItemDetailsView.State.ExpandState.Collapsed
                    ItemDetailsView.State.ExpandState.AlwaysExpanded -> ItemDetailsView.State.ExpandState.AlwaysExpanded
                }

                val state = _itemDetailsViewState.value ?: return
                _itemDetailsViewState.value = state.copy(expandState = newExpandState)
            }
        }
    }

    /**
     * Returns the parent unchanged only for the video the screen was opened with. Once the user
     * has skipped forward, it returns a copy built with both arguments null.
     */
    private fun getContextParent(): ContextParent? {
        return if (videoHistoryBackStack.empty()) originalContextParent else originalContextParent?.copy(null, null)
    }

    fun updateCallToActions() {
        _videoContext.value?.let { loadCallToActions(it) }
    }

    /**
     * Re-wraps the current video with the current context parent. For non-trailers it also
     * rebuilds the details and collapsed states and reloads CTAs and comments. It does nothing
     * when no video is loaded.
     */
    internal fun rebuildStates() {
        val video = _videoContext.value?.item ?: return
        val videoContext = ItemContext(video, getContextParent())
        _videoContext.value = videoContext

        if (!isTrailer) {
            _itemDetailsViewState.value = buildItemDetailsViewState(videoContext)
            _collapsedDetailsViewState.value = buildCollapsedDetailsViewState(videoContext)
            loadCallToActions(videoContext)
            loadComments(videoContext)
        }
    }

    /**
     * Launched as a coroutine, so the caller does not wait for it. If the details state is null
     * when the CTAs arrive, they are discarded. On exceptions the failure is only logged before
     * the loading flag is cleared.
     */
    private fun loadCallToActions(videoContext: ItemContext<OttVideo>) = viewModelScope.launch {
        _isLoadingCallToAction.value = true
        try {
            val ctaList = CallToActionFactory.getAccessCtas(videoContext, siteApiClient).await()
            // Style rules: a PreOrdered CTA is always Info, and otherwise the first CTA is Primary
            // and the rest Secondary. For example, [StartWatching, Purchase] gives Primary then
            // Secondary, while [PreOrdered, Purchase] gives Info then Secondary.
            val ctaStateList = ctaList.mapIndexed { index: Int, cta: CallToAction ->
                CallToActionButton.State.from(
                    cta,
                    style = when {
                        cta is CallToAction.PreOrdered -> CallToActionButton.Style.Info
                        index > 0 -> CallToActionButton.Style.Secondary
                        else -> CallToActionButton.Style.Primary
                    }, ::onCallToActionButtonPressed
                )
            }

            val currentState = _itemDetailsViewState.value ?: return@launch
            _itemDetailsViewState.value = currentState.copy(
                callToActionContainerState = CallToActionContainer.State(ctaStateList)
            )
        } catch (e: Exception) {
            debugLog("Failed to load CallToActions: $e")
        }
        _isLoadingCallToAction.value = false
        EspressoIdlingResource.decrement()
    }

    /**
     * Account and purchase CTAs go through the router for this screen. Watch, resume, start-over
     * and live CTAs start playback of the current video. A reminder CTA is handed to the host. Any
     * other CTA is ignored.
     */
    internal fun onCallToActionButtonPressed(callToAction: CallToAction) {
        when (callToAction) {
            is CallToAction.Authenticate,
            is CallToAction.Subscribe,
            is CallToAction.HowToWatch,
            is CallToAction.Purchase -> {
                navigateTo(callToActionRouter.getTargetFor(callToAction))
            }
            is CallToAction.ResumeWatching,
            is CallToAction.StartWatching -> {
                startPlayback()
            }
            is CallToAction.SetReminder -> {
                uiActions?.setReminder(callToAction.itemContext)
            }
            is CallToAction.StartOver, is CallToAction.WatchLive -> startPlayback()
            else -> Unit
        }
    }

    fun updateBlockedUsers() {
        _blockedUsersFlow.value = VHXApplication.preferences.blockedUsers()
    }

    /**
     * Creates a controller only when the item allows comments. The factory is always invalidated,
     * so the comments list moves to either the new controller's source or the empty fallback.
     */
    private fun loadComments(itemContext: ItemContext<OttVideo>) {
        _commentsController.value = if (itemContext.item.commentsEnabled) CommentsController(itemContext, viewModelScope = viewModelScope) else null
        commentsPagingSourceFactory.invalidate()
    }

    /**
     * Returns the playback info of a downloaded video. When online, it first probes the stream:
     * only an HttpException that maps to a player Reason fails the result, and any other probe
     * failure is ignored. An offline video that is not available offline, or that cannot stream
     * while casting, fails with GeoBlocked. Text-track errors become an empty list.
     */
    private fun getOfflinePlaybackInfo(videoId: Long, isCasting: Boolean): Single<PlaybackInfo> {
        val offlineVideoInfoRequest = Completable
            .fromCallable {
                if (ConnectivityHelper.hasNetworkAccess) {
                    val stream = kotlin.runCatching { OttStreamProvider(videoId).stream }

                    val throwable = stream.exceptionOrNull()
                    if (throwable is HttpException) {
                        VHXPlayerService.Reason.fromHttpExceptionOrNull(throwable)?.let {
                            throw it
                        }
                    }
                }
            }

        val textTracksRequest = offlineContentApi.getApiTextTracks(videoId)
            .subscribeOn(Schedulers.io())
            .onErrorReturn { emptyList() }

        val download = DLManager.getVideoDownload(videoId)
        val offlineVideoSingle = offlineVideoInfoRequest
            .subscribeOn(Schedulers.io())
            .andThen(offlineContentApi.get(videoId))
            .map { offlineVideo ->
                if (offlineVideo.availableOffline == false || (isCasting && !offlineVideo.canStream)) {
                    throw VHXPlayerService.Reason.GeoBlocked
                }
                offlineVideo.setDownload(download)
                offlineVideo
            }

        return offlineVideoSingle.zipWith(textTracksRequest) { video, textTracks ->
            PlaybackInfo.Builder.fromOfflineVideo(video)
                .setTextTracks(textTracks)
                .build()
        }
    }

    /**
     * Fetches the OTT video on the IO scheduler with one retry and pairs it with its text tracks.
     * A text-track failure yields an empty list, so only the video fetch can fail the result.
     */
    internal fun getRemotePlaybackInfo(videoId: Long): Single<PlaybackInfo> {
        val ottVideoInfoSingle = OttClient.getInstance()
            .getOttVideo(videoId)
            .subscribeOn(Schedulers.io())
            .doOnError { error ->
                error.debugLog("Error fetching video from V4 API: $error")
            }
            .retry(VIDEO_INFO_FETCH_RETRY_COUNT)

        val textTracksSingle = siteApiClient.video(videoId).apiTextTracks()
            .subscribeOn(Schedulers.io())
            .onErrorReturn { emptyList() }
            .map { it }

        return ottVideoInfoSingle.zipWith(textTracksSingle) { video, textTracks ->
            PlaybackInfo.Builder.fromOttVideo(video)
                .setTextTracks(textTracks)
                .build()
        }
    }

    /**
     * Offline info is tried first. If it fails with Unauthorized, that error is passed on.
     * Otherwise, local playback falls back to the remote API. Casting also falls back to it, but
     * announces a minimal proxy info (duration, thumbnail, title, video extra, id) when
     * subscribed, and uses that proxy if the remote fetch fails too.
     */
    private fun loadPlaybackInfo(video: OttVideo): Observable<PlaybackInfo> {
        val playerAdapter = playbackControlGlue.playerAdapter
        val isCasting = playerAdapter.isCasting()

        val playbackInfoSingle = getOfflinePlaybackInfo(
            video.id,
            isCasting
        ).onErrorResumeNext {
            // A stream refused to this viewer is not played from elsewhere: the caller offers the purchase
            if (it is VHXPlayerService.Reason.Unauthorized) return@onErrorResumeNext Single.error(it)

            // Local Playback
            if (!isCasting) {
                return@onErrorResumeNext getRemotePlaybackInfo(video.id)
            }

            // Cast Playback
            val proxyBuilder = PlaybackInfo.Builder()
                .setHlsUri(Uri.EMPTY)
                .setDuration(video.duration?.millis ?: 0L)
                .setThumbnailUri(video.metadata?.background?.mainMedium?.let { Uri.parse(it) })
                .setVideoTitle(video.title)
                .setExtras(mapOf(Pair(ManifestProvider.OTT_VIDEO_EXTRA, video)))
                .setId(video.id)

            return@onErrorResumeNext getRemotePlaybackInfo(video.id)
                .onErrorReturn { proxyBuilder.build() }
                .doOnSubscribe {
                    playbackControlGlue.notifyPlaybackInfoLoaded(proxyBuilder.build(), false)
                }
        }.toObservable()

        val playbackInfo = playbackControlGlue.playerAdapter.getPlaybackInfo()
        val isSameVideo = playbackInfo?.videoId == video.id

        // If the player already holds this video and is playing or paused, playback continues from
        // the player's position. Otherwise it uses the server play state, for example 95 seconds
        // becomes 95000 ms, and any error yields 0 so playback starts from the beginning.
        val initialTimeCodeSingle =
            if ((playerAdapter.isPlaying() || playerAdapter.isPaused()) && isSameVideo) {
                Single.just(playerAdapter.getCurrentPosition())
            } else {
                siteApiClient.video(video.id)
                    .playState()
                    .map { it.totalSeconds.seconds.inWholeMilliseconds }
                    .onErrorReturn { 0L }
            }.toObservable()

        // For example, a new non-live video may take 15 seconds locally or 25 seconds when
        // casting.
        val timeout = if (!isSameVideo && !video.isLiveVideo) {
            if (isCasting) START_CAST_PLAYBACK_TIMEOUT else START_LOCAL_PLAYBACK_TIMEOUT
        } else {
            // Live videos and the video already loaded in the player don't time out
            Long.MAX_VALUE
        }

        // Both sources emit once, so combineLatest emits a single PlaybackInfo with the start time
        // and trailer flag. When the screen has an original parent, its id and type are added as
        // extras.
        return Observable.combineLatest(playbackInfoSingle, initialTimeCodeSingle) { playbackInfo, initialTimeCode ->
            PlaybackInfo.Builder(playbackInfo)
                .setInitialTime(initialTimeCode)
                .setIsTrailer(isTrailer)
                .also { builder ->
                    originalContextParent?.let {
                        builder.setExtras(
                            mapOf(Pair("context_id_extra", it.id), Pair("context_type_extra", it.type))
                        )
                    }
                }.build()
        }.timeout(timeout, TimeUnit.SECONDS)
    }

    /**
     * Does nothing without a playlist entry. The current video is pushed onto the history before
     * the first up-next video loads, with autoplay forced on.
     */
    fun skipNext() {
        val nextVideo = _playlist.value?.firstOrNull() ?: return
        videoContext.value?.item?.let { videoHistoryBackStack.push(it.id) }
        loadVideo(nextVideo.id, true)
    }

    /**
     * Returns false and does nothing when there is no history. Otherwise it pops the last id and
     * loads it.
     */
    fun skipPrevious(startPlayback: Boolean): Boolean {
        if (videoHistoryBackStack.empty()) {
            return false
        }
        val id = videoHistoryBackStack.pop()
        loadVideo(id, startPlayback)

        return true
    }

    /**
     * Passes false when notifying the glue, so the info is only prepared and playback does not
     * start. A failure is reported as null info.
     */
    private fun preLoadPlaybackInfo(video: OttVideo) {
        loadPlaybackInfo(video)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    playbackControlGlue.notifyPlaybackInfoLoaded(null, false)
                },
                onNext = { playbackInfo ->
                    playbackControlGlue.notifyPlaybackInfoLoaded(playbackInfo, false)
                }
            ).addTo(compositeDisposable)
    }

    /**
     * Reuses the player's current info with a new start time and tells the glue to start. If the
     * player has no info yet, null is passed before starting.
     */
    fun restartPlayback(playbackPosition: Long) {
        val video = videoContext.value?.item ?: return

        playbackControlGlue.run {
            val playbackInfo = playerAdapter.getPlaybackInfo()?.let {
                PlaybackInfo.Builder(it)
                    .setInitialTime(playbackPosition)
                    .build()
            }
            notifyPlaybackInfoLoaded(playbackInfo, true)
            startPlayback(video)
        }
    }

    /**
     * Marks playback as requested, then loads playback info on the main thread. The previous
     * view-counting listener is removed as soon as the request is subscribed.
     */
    fun startPlayback() {
        val video = videoContext.value?.item ?: return

        playbackControlGlue.run {
            this@VideoDetailsViewModel.playbackRequested = true
            loadPlaybackInfo(video)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    videoWatchedPlayerListener?.let {
                        VHXApplication.player.removeVideoPlayerListener(it)
                    }
                }.subscribeBy(
                    onError = { error ->
                        _playerViewState.value = _playerViewState.value.copy(
                            showHUD = false,
                            actions = mapOf(PlayerAdapter.Action.PlayPause to true)
                        )

                        if (error is VHXPlayerService.Reason.Unauthorized) {
                            if (video.isLiveVideo && video.liveStatus == LiveStatus.PENDING) {
                                showMessage(getLiveEventScheduledMessage(video.scheduledAt))
                            } else {
                                onWatchAccessDenied(
                                    onOnlyOnPreOrder = { dialogMessage.value = getComingSoonMessage(it) },
                                    onError = { showMessage(it.localizedMessage.orEmpty()) }
                                )
                            }
                        } else if (error is VHXPlayerService.Reason) {
                            _playbackFailureReason.value = error
                        }
                    }, onNext = { playbackInfo ->
                        val videoId = video.id
                        videoWatchedPlayerListener = VideoWatchedPlayerListener(videoId).also { listener ->
                            VHXApplication.player.addVideoPlayerListener(listener)
                        }

                        notifyPlaybackInfoLoaded(playbackInfo, true)

                        if (!playerAdapter.isPlaying() && !playerAdapter.isPaused()) {
                            startPlayback(video)
                        }
                    }
                ).addTo(compositeDisposable)
        }
    }

    /**
     * Uses the formatted release date when one is known, and otherwise the unknown-date text.
     */
    internal fun getComingSoonMessage(releaseDate: Date?): VideoDetailsFragment.State.DialogValues {
        val formattedDate = releaseDate?.let { DateUtils.getPreOrderFormattedTime(it) }

        val msg = formattedDate?.let {
            VHXApplication.getString(
                R.string.product_preorder_purchased_content_error_message_scheduled_date_text,
                formattedDate
            )
        } ?: VHXApplication.context.getString(
            R.string.product_preorder_purchased_content_error_message_unknown_date_text
        )

        return VideoDetailsFragment.State.DialogValues(
            title = VHXApplication.context.getString(R.string.video_preorder_playback_failure_error_title_text),
            message = msg
        )
    }

    /**
     * Puts the scheduled text and the formatted time on separate lines. Without a date it returns
     * the no-date text.
     */
    private fun getLiveEventScheduledMessage(releaseDate: Date?) = if (releaseDate != null) {
        val localizedText = VHXApplication.context.getString(R.string.video_player_live_event_scheduled_text)
        localizedText + "\n" + DateUtils.getLiveEventScheduledFormattedTime(releaseDate)
    } else {
        VHXApplication.context.getString(R.string.video_player_live_event_scheduled_no_date_text)
    }

    /**
     * Sends the position and duration from the player view state to the server, and does nothing
     * for live videos. The request is held in the composite disposable, so a later loadVideo or
     * onCleared cancels it if it is still pending.
     */
    fun savePlayState() {
        val video = videoContext.value?.item ?: return

        if (!video.isLiveVideo) {
            val seconds = _playerViewState.value.currentTime.seconds
            val duration = _playerViewState.value.videoDuration.seconds

            siteApiClient.video(video.id)
                .updatePlayState(seconds, duration)
                .subscribeBy(onError = {
                    it.debugLog("Failed to update play state: $it")
                }, onComplete = {
                    seconds.debugLog("Play State updated!")
                })
                .addTo(compositeDisposable)
        }
    }

    /**
     * When the live event's latest video is the requested id, it wraps a temporary video built
     * from the event with no network call. Otherwise the video is fetched, and if it belongs to a
     * live event, that event is fetched and wrapped as well. A failed event fetch falls back to
     * the plain video. A null event always takes the fetch branch.
     */
    private fun getVideoSingle(videoId: Long, liveEvent: LiveEvent?): Single<OttVideo> = if (liveEvent?.latestVideo?.id != videoId) {
        siteApiClient.video(videoId)
            .get(VimeoOTTApiClient.FetchPriorityStrategy.COMBINED)
            .firstOrError()
            .flatMap { video ->
                video.liveEventId?.let { liveEventId ->
                    siteApiClient.liveEvent(liveEventId).get(VimeoOTTApiClient.FetchPriorityStrategy.COMBINED)
                        .firstOrError()
                        .map { videoLiveEvent -> LiveEventVideo(video, videoLiveEvent) as OttVideo }
                        .onErrorReturn { video }
                } ?: Single.just(video)
            }
    } else {
        val temporaryVideo = liveEvent.latestVideo!!.toTemporaryVideo(liveEvent)
        Single.just(LiveEventVideo(temporaryVideo, liveEvent))
    }

    /**
     * Fetches the live event remotely. Only a 403 falls back to the locally stored copy. An event
     * without a latest video, or any failure, shows the generic error and closes the screen.
     * Passing the event on lets getVideoSingle skip fetching its latest video.
     */
    fun loadLiveEvent(liveEventId: Long, startPlayback: Boolean = preferences.autoplay || isTrailer) {
        viewModelScope.launch {
            _isLoadingVideo.value = true
            val liveEventRequest = siteApiClient.liveEvent(liveEventId)
            try {
                val liveEvent = liveEventRequest.get(VimeoOTTApiClient.FetchPriorityStrategy.REMOTE)
                    .firstOrError()
                    .onErrorResumeNext { error ->
                        if (error is HttpException && (error.code() == HttpURLConnection.HTTP_FORBIDDEN)) {
                            liveEventRequest.get(VimeoOTTApiClient.FetchPriorityStrategy.LOCAL)
                                .firstOrError()
                        } else {
                            Single.error(error)
                        }
                    }.await()

                val latestVideo = liveEvent.latestVideo ?: throw Exception("Corrupted Live Event: No latest video found")
                loadVideo(latestVideo.id, startPlayback, liveEvent)
            } catch (e: Exception) {
                handleUnrecoverableError()
            }
            _isLoadingVideo.value = false
        }
    }

    /**
     * Runs the suspending load in the ViewModel scope and keeps the video loading flag set for its
     * whole duration.
     */
    fun loadVideo(videoId: Long, startPlayback: Boolean = preferences.autoplay || isTrailer) {
        viewModelScope.launch {
            _isLoadingVideo.value = true
            loadVideo(videoId, startPlayback, null)
            _isLoadingVideo.value = false
        }
    }

    private suspend fun loadVideo(videoId: Long, autoPlay: Boolean, liveEvent: LiveEvent?) {
        // Cancels all pending preload, playback and play-state subscriptions from the previous
        // video before anything new is requested.
        compositeDisposable.clear()

        // Notify "prepare for changing video" only if it really is a new video. This happens e.g. when clicking 'next' while watching.
        val playbackInfo = playbackControlGlue.playerAdapter.getPlaybackInfo()
        if (playbackInfo != null && videoId != playbackInfo.videoId) {
            playbackControlGlue.onChangingVideo()
        }

        // Clears the failure from the previous video so the UI does not show it for the new one.
        _playbackFailureReason.value = null

        try {
            val videoSingle = getVideoSingle(videoId, liveEvent)
                .subscribeOn(Schedulers.io())
                .onErrorResumeNext { error ->
                    if (!ConnectivityHelper.hasNetworkAccess) {
                        offlineContentApi.get(videoId)
                    } else {
                        val exception = when ((error as? HttpException)?.code()) {
                            HttpURLConnection.HTTP_FORBIDDEN -> GeoBlockedContentException
                            else -> error
                        }

                        Single.error(exception)
                    }
                }

            val video = videoSingle.await()
            val videoContext = ItemContext(video, getContextParent())
            _videoContext.value = videoContext

            // Pre-order mode is settled before the states are built and before the autoplay check
            // below reads it. A failed check counts as not pre-order.
            _preOrderMode.value = videoContext
                .isOnlyOnPreOrder(siteApiClient)
                .flatMap { isOnlyOnPreOrder ->
                    Single.just(
                        PreOrderMode(
                            isEnabled = isOnlyOnPreOrder,
                            releaseDate = if (isOnlyOnPreOrder) videoContext.item.releaseDate else null
                        )
                    )
                }.onErrorReturn { PreOrderMode() }.await()

            if (!isTrailer) {
                // Initialize the ViewStates
                _itemDetailsViewState.value = buildItemDetailsViewState(videoContext)
                _collapsedDetailsViewState.value = buildCollapsedDetailsViewState(videoContext)

                // Load the CTAs and actions
                loadCallToActions(videoContext)

                // Load the playlist
                loadPlaylist()

                // Load the comments
                loadComments(videoContext)
            }

            // Notify UI about new video. This happens e.g. when clicking 'next' while watching.
            playbackControlGlue.notifyMetadataLoaded(videoContext.item)

            // Start playback right away when allowed, otherwise only preload the playback info
            if (autoPlay && AccessController.canWatch(videoContext) && !isOnPreOrderMode()) {
                startPlayback()
            } else {
                preLoadPlaybackInfo(videoContext.item)
            }
        } catch (e: Exception) {
            if (e is GeoBlockedContentException) {
                handleUnrecoverableError(R.string.video_player_errors_geoblocked_message_error)
            } else {
                handleUnrecoverableError()
            }
        }
    }

    /**
     * Resets the playlist and popup info, then invalidates the current source. It also calls load
     * on the latest source directly with key 1, a load size of 10 and no placeholders, so that the
     * page-1 branch fills the playlist. When no source has been created yet, the direct load is
     * skipped.
     */
    private fun loadPlaylist() {
        _isLoadingPlaylist.value = true
        playbackControlGlue.clearContinuousPopupInfo()
        _playlist.value = null

        latestPlaylistSource?.invalidate()

        viewModelScope.launch {
            latestPlaylistSource?.run {
                load(PagingSource.LoadParams.Refresh(1, 10, false))
            }
        }
    }

    /**
     * Shows the message as a toast and asks the host to close the screen.
     */
    private fun handleUnrecoverableError(@StringRes message: Int = R.string.general_content_load_title_error) {
        VHXApplication.showToast(message)
        uiActions?.close()
    }

    internal fun onAccessDenied(accessDenied: AccessResult.AccessDenied) {
        uiActions?.onAccessDenied(accessDenied)
    }

    fun navigateTo(navigationTarget: NavigationTarget) {
        uiActions?.navigateTo(navigationTarget)
    }

    /**
     * Used after a comment fails to post. If the comment check grants access, it shows the
     * pre-order notice when pre-order mode is enabled, or else the generic posting error. A denial
     * goes through the access-denied flow. Any other result is ignored.
     */
    fun onCommentAccessDenied() {
        val itemContext = commentsController.value?.itemContext ?: return
        val accessDenied = AccessController.checkComment(itemContext)
        if (accessDenied is AccessResult.Granted) {
            _preOrderMode.value?.takeIf { it.isEnabled }?.also {
                dialogMessage.value = getComingSoonMessage(it.releaseDate)
            } ?: run {
                uiActions?.showPostCommentErrorMessage(VHXApplication.getString(R.string.item_details_comments_post_comment_failed_message_error))
            }
        } else if (accessDenied is AccessResult.AccessDenied) {
            onAccessDenied(accessDenied)
        }
    }

    /**
     * A video with no product ids, null or empty, can't be bought, so an unavailable dialog is
     * shown. If access is allowed but the video is pre-order only, onOnlyOnPreOrder receives the
     * release date, and any exception it throws is passed to onError. Otherwise a purchase is
     * required. Without a current video nothing happens.
     */
    fun onWatchAccessDenied(
        onOnlyOnPreOrder: (Date?) -> Unit = {},
        onError: (Throwable) -> Unit = {}
    ) {
        _videoContext.value?.also { itemContext ->
            val isPurchasable = itemContext.item.productIds?.isNotEmpty() ?: false

            if (!isPurchasable) {
                val title = VHXApplication.context.getString(R.string.product_purchase_unavailable_error_title_text)
                val message = VHXApplication.context.getString(R.string.product_purchase_unavailable_text)
                dialogMessage.value = VideoDetailsFragment.State.DialogValues(title, message)
                return
            }

            if (AccessController.canWatch(itemContext) && isOnPreOrderMode()) {
                try {
                    onOnlyOnPreOrder.invoke(_preOrderMode.value?.releaseDate)
                } catch (e: Exception) {
                    onError.invoke(e)
                }
            } else {
                onAccessDenied(AccessResult.AccessDenied.RequiresPurchase(itemContext))
            }
        }
    }

    interface UiActions {
        /**
         * Expand the playback view
         */
        fun expand(dispatchScreenEvent: Boolean = true, endAction: () -> Unit = {})

        /**
         * Collapse the playback view
         */
        fun collapse(endAction: () -> Unit = {})

        /**
         * Called through the PlayerAdapter callback, and only with non-null rectangles.
         */
        fun onNewVideoRect(videoRect: Rect)

        /**
         * Close the video screen
         */
        fun close()

        fun navigateTo(navigationTarget: NavigationTarget)

        fun onAccessDenied(accessDenied: AccessResult.AccessDenied)

        fun openMetadataSearch(metadata: SearchableMetadata)

        fun openCollectionDetails(id: Long, isCategory: Boolean = false)

        fun showSortItemsDialog()

        /**
         * The dialog reports any access denial from a chosen action through onAccessDenied.
         */
        fun showActionsDialog(itemContext: ItemContext<*>, actions: List<ItemActionsController.Action>, onAccessDenied: (AccessResult.AccessDenied) -> Unit)

        fun setReminder(itemContext: ItemContext<*>)

        fun showPostCommentErrorMessage(errorMessage: String)

        fun showHdcpErrorMessage(exception: MediaCodec.CryptoException, onDismiss: () -> Unit)
    }

    /**
     * Counts a view for the video once its playback reaches 90% of the duration.
     */
    inner class VideoWatchedPlayerListener(val videoId: Long) : SimpleVimeoVideoPlayerListener {
        /**
         * Ensures the view is counted at most once per listener, even though progress keeps
         * arriving past the threshold.
         */
        private var finished = false

        override fun onVideoPlayerProgress(currentTimecode: Long) {
            val duration = playbackControlGlue.playerAdapter.getDuration()

            // A zero duration is skipped to avoid dividing by zero. For example, with a 100000 ms
            // duration, progress at 90000 ms gives 0.9 and counts, while 89999 ms does not.
            if (!finished && duration.millis > 0 && currentTimecode / duration.millis.toFloat() >= 0.9) {
                finished = true

                // The preferences write runs on the IO scheduler, off the player callback thread.
                Schedulers.io().scheduleDirect {
                    VHXApplication.preferences.increaseVideoViews(videoId)
                }
            }
        }
    }

    /**
     * Created on first use. The glue writes the shared player view state that the UI reads, asks
     * mediaInfoProvider about trailer, previous and next, and reports crypto errors back to
     * onCryptoException.
     */
    internal val playbackControlGlue: PlaybackControlGlue by lazy {
        PlaybackControlGlue(
            PlayerAdapter(VHXApplication.player) { rect -> rect?.let { uiActions?.onNewVideoRect(it) } },
            _playerViewState,
            mediaInfoProvider,
            ::onCryptoException
        )
    }

    /**
     * The current video's parent is attached only to playlist items, and only while that parent's
     * id still equals contextId. Otherwise the item has no parent.
     */
    private fun Item.toContextItem(contextId: Long, isPlaylistItem: Boolean): ItemsPagingAdapter.ListItem =
        ItemsPagingAdapter.ListItem.Item(ItemContext(this, videoContext.value?.parent?.takeIf { isPlaylistItem && it.id == contextId }))

    /** The videos up next after the current one; its first page becomes the playlist that skip-next and the popup play. */
    private inner class PlaylistPagingSource : CountableItemsPagingSource() {
        // With no current video, each page is empty. Otherwise up-next videos are requested for
        // the current video and its parent.
        override val source: suspend (page: Int) -> ItemsPage<*> = { page ->
            val videoContext = _videoContext.value
            val response = if (videoContext == null) ItemsPage.empty else {
                siteApiClient.video(videoContext.item.id).upNextVideos(videoContext.parent?.toUpNextContext(), page).await()
            }
            if (page == 1 && _playlist.value == null && videoContext === _videoContext.value) {
                _playlist.value = response.items.filterIsInstance<OttVideo>()
                _playlist.value?.firstOrNull()?.let { playbackControlGlue.notifyPlaylistLoaded(it) }
                _isLoadingPlaylist.value = false
            }
            response
        }
    }

    /**
     * Starts from the autoplay preference and is set to true by startPlayback.
     */
    var playbackRequested: Boolean = VHXApplication.preferences.autoplay

    /**
     * Creates the ViewModel with the given parent and trailer flag.
     */
    class Factory(
            val contextParent: ContextParent?,
            val isTrailer: Boolean
    ) : ViewModelProvider.Factory {
        /**
         * The unchecked cast holds only when the provider asks for VideoDetailsViewModel.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return VideoDetailsViewModel(
                    contextParent,
                    isTrailer
            ) as T
        }
    }
}
