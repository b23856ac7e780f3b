/*
 * Drives a TV details screen. It awaits one ItemContext from a Single, publishes it in a StateFlow
 * of view state and picks a paging source of related rows by item type, with an overview row
 * placed on top. It also loads calls to action and My List status, and polls live status for live
 * events. In refresh, the overview row and the context are stored before the rows factory is
 * invalidated, so the new paging source sees the loaded item and header.
 */
package tv.vhx.tv.details

import androidx.leanback.widget.Row
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.paging.InvalidatingPagingSourceFactory
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.PagingSource
import androidx.paging.PagingState
import androidx.paging.cachedIn
import androidx.paging.insertHeaderItem
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.LatestVideoLiveStatus
import com.valrebex.player.ott.models.video.OttVideo
import com.valrebex.player.ott.models.video.metadata.ParentMetadata
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.await
import kotlinx.coroutines.withTimeout
import java.util.concurrent.TimeUnit
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.controllers.UserController
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.routing.ItemRouter
import tv.vhx.tv.details.data.TvLiveEventRowsPagingSource
import tv.vhx.tv.details.data.TvMovieRowPagingSource
import tv.vhx.tv.details.data.TvOttProductRowsPagingSource
import tv.vhx.tv.details.data.TvPlaylistRowPagingSource
import tv.vhx.tv.details.data.TvSeriesRowPagingSource
import tv.vhx.tv.details.data.TvSingleVideosRowsPagingSource
import tv.vhx.tv.details.row.ItemDetailsOverviewRow
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.action.CallToAction
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.lists.mylist.MyListManager

/**
 * The constructor is private, so instances come only through Factory.
 */
internal class TvItemDetailsViewModel private constructor(
    internal val itemContextSingle: Single<ItemContext<Item>>
) : ViewModel() {

    /**
     * Set in refresh before the rows are invalidated, and read by the paging map to add the
     * header. It is null before the first load, so the first PagingData has no overview row.
     */
    internal var itemDetailsOverviewRow: ItemDetailsOverviewRow? = null

    /**
     * Holds the Rx subscriptions from loadParentMetaData and toggleMyListAction until onCleared
     * disposes them.
     */
    internal val disposables = CompositeDisposable()

    /**
     * The one polling loop started by startLiveCheck, kept so it can be cancelled and not started
     * twice.
     */
    private var liveUpdatesJob: Job? = null

    private val _itemViewState = MutableStateFlow(TvItemDetailsViewState())
    val itemViewState: StateFlow<TvItemDetailsViewState> = _itemViewState

    // Source without rows, used for items that have no related content
    private val emptySourceFactory = {
        object : PagingSource<Int, Row>() {
            override fun getRefreshKey(state: PagingState<Int, Row>): Int? = null

            override suspend fun load(params: LoadParams<Int>): LoadResult<Int, Row> =
                LoadResult.Page(emptyList(), null, null)
        }
    }
    /**
     * Each invalidation builds a source from the item current at that moment. Before the context
     * loads, item is null and the empty source is used. Playlists get the whole context, cast from
     * the state, rather than only the collection.
     */
    private val rowsPagingSourceFactory: InvalidatingPagingSourceFactory<Int, Row> = InvalidatingPagingSourceFactory {
        when (val item = item) {
            is Collection -> when (item.type) {
                CollectionType.SERIES -> TvSeriesRowPagingSource(item)
                CollectionType.MOVIE -> TvMovieRowPagingSource(item)
                CollectionType.PLAYLIST -> TvPlaylistRowPagingSource(_itemViewState.value.itemContext as ItemContext<Collection>)
                else -> TvSingleVideosRowsPagingSource(item)
            }
            is OTTProduct -> TvOttProductRowsPagingSource(item)
            is LiveEvent -> TvLiveEventRowsPagingSource(item)
            else -> emptySourceFactory()
        }
    }

    /**
     * cachedIn keeps pages in viewModelScope, so the collector in init does not reload them.
     */
    private val rowsPagingDataFlow: Flow<PagingData<Row>> = Pager(
        config = PagingConfig(
            pageSize = 50,
            prefetchDistance = 5,
            enablePlaceholders = false
        ),
        pagingSourceFactory = rowsPagingSourceFactory
    ).flow.map { pagingData ->
        // The overview row goes above the content rows
        itemDetailsOverviewRow?.let { pagingData.insertHeaderItem(item = it) } ?: pagingData
    }
        .cachedIn(viewModelScope)

    /**
     * Read from the state on each access, so it follows the latest loaded context.
     */
    private val item: Item?
        get() = _itemViewState.value.itemContext?.item

    val screen: Screen
        get() = when (item) {
            is OttVideo -> Screen.VIDEO_TV_DETAIL
            else -> Screen.COLLECTION_DETAIL
        }

    /**
     * Evaluated once, on first access. If that happens before the item loads, screen resolves with
     * a null item to COLLECTION_DETAIL and keeps that value.
     */
    val itemRouter: ItemRouter by lazy { ItemRouter(screen) }

    /**
     * refresh is launched before collection starts, but both run on Dispatchers.Default, so their
     * order is not fixed. Pages arriving before the load come from the empty source.
     */
    init {
        refresh()
        viewModelScope.launch(Dispatchers.Default) {
            rowsPagingDataFlow.collect { pagingData ->
                updateItemViewState { copy(rowsPagingData = pagingData) }
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Ends the Rx subscriptions; coroutines stop with viewModelScope.
        disposables.dispose()
    }

    /**
     * MutableStateFlow.update retries on concurrent change, so block may run more than once and
     * must only build a copy.
     */
    private fun updateItemViewState(block: TvItemDetailsViewState.() -> TvItemDetailsViewState) {
        _itemViewState.update { it.block() }
    }

    private fun loadCtasAndMyListStatus(context: ItemContext<*>) = viewModelScope.launch(Dispatchers.Default) {
        val (ctaList, isOnMyList) = ctasAndMyListStatus(context)
        updateItemViewState { copy(ctaList = ctaList, isOnMyList = isOnMyList) }
    }

    fun refresh() = viewModelScope.launch(Dispatchers.Default) {
        // Clears any earlier error, so a retry shows loading, not the old failure.
        updateItemViewState { copy(isLoadingItem = true, error = null) }
        try {
            // Waits at most 8000 ms. On expiry withTimeout throws TimeoutCancellationException, an
            // Exception, so the catch below records it as the error.
            val context = withTimeout(ERROR_DELAY_MILLISECONDS) { itemContextSingle.await() }
            itemDetailsOverviewRow = ItemDetailsOverviewRow(context)
            updateItemViewState { copy(itemContext = context, isLoadingItem = false) }
            // Must come after the state update, or the factory would build a source from the stale
            // or null item.
            rowsPagingSourceFactory.invalidate()
            loadCtasAndMyListStatus()
            // Only live events are polled; other items never start the loop.
            if (context.item is LiveEvent) {
                startLiveCheck()
            }
        } catch (e: Exception) {
            updateItemViewState { copy(isLoadingItem = false, error = e) }
        }
    }

    /**
     * Does nothing until a context has loaded.
     */
    fun loadCtasAndMyListStatus() {
        _itemViewState.value.itemContext?.let { context ->
            loadCtasAndMyListStatus(context)
        }
    }

    /**
     * Returns null without acting when no context is loaded.
     */
    fun toggleMyList() = itemViewState.value.itemContext?.let { context ->
        UserController.withMyListManager(toggleMyListAction(context))
    }

    fun stopLiveCheck() {
        liveUpdatesJob?.cancel()
    }

    fun startLiveCheck() {
        // Stops a second loop from starting while one is running; after stopLiveCheck the job is
        // inactive and a new one may start.
        if (liveUpdatesJob?.isActive == true) return

        liveUpdatesJob = viewModelScope.launch(Dispatchers.IO) {
            while (isActive) {
                // The wait comes first, so the first status arrives about 20 s after start.
                delay(TimeUnit.SECONDS.toMillis(20))
                try {
                    // Ends the loop if the current item is no longer a LiveEvent.
                    val currentEvent = item as? LiveEvent ?: break
                    val liveStatus = BrandInteractor.siteApiClient.liveEvent(currentEvent.id).getStatus().await()
                    updateItemViewState { copy(latestVideoLiveStatus = liveStatus) }
                } catch (ex: Exception) {
                    // No-op
                }
            }
        }
    }

    /**
     * Without a canonical collection id, onLoad is called at once with (null, null). Otherwise it
     * is called once, with the response or the throwable, on whatever thread the Single emits on.
     */
    fun loadParentMetaData(onLoad: (parentMetaData: ParentMetadata?, error: Throwable?) -> Unit) {
        val item = itemViewState.value.item
        val video = item as? OttVideo
        val vimeoVodId = video?.canonicalCollectionId
        if (vimeoVodId != null) {
            val vodObservable = BrandInteractor.siteApiClient.collection(vimeoVodId).get()
            vodObservable.subscribe { vodResponse, throwable ->
                onLoad(vodResponse, throwable)
            }.addTo(disposables)
        } else {
            onLoad(null, null)
        }
    }

    /**
     * Immutable snapshot; every change goes through copy in updateItemViewState.
     */
    data class TvItemDetailsViewState(
        val itemContext: ItemContext<Item>? = null,
        val ctaList: List<CallToAction>? = null,
        val rowsPagingData: PagingData<Row> = PagingData.empty(),
        val isLoadingItem: Boolean = false,
        val isOnMyList: Boolean? = null,
        val latestVideoLiveStatus: LatestVideoLiveStatus? = null,
        val error: Throwable? = null
    ) {
        /**
         * Computed in the constructor, so each copy derives them again from its itemContext.
         */
        val contextParent: ContextParent? = itemContext?.parent
        val item: Item? = itemContext?.item
    }

    class Factory(private val itemContextSingle: Single<ItemContext<Item>>): ViewModelProvider.Factory {

        /**
         * Ignores modelClass and always builds this view model.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return TvItemDetailsViewModel(itemContextSingle) as T
        }
    }

    companion object {
        /**
         * Timeout for loading the item context, in milliseconds.
         */
        private const val ERROR_DELAY_MILLISECONDS = 8000L
    }
}

/** Toggles the item on My List, then reloads the actions that show it. */
internal fun TvItemDetailsViewModel.toggleMyListAction(context: ItemContext<*>): MyListManager.() -> Unit = {
    toggle(context.item).subscribe({ loadCtasAndMyListStatus() }, AnalyticsClient::logException).addTo(disposables)
}
