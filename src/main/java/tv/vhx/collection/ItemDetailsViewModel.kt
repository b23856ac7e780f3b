/*
 * A view model for an item details screen that loads one item, builds its details state and
 * call-to-action, and feeds a paged list of its child items. loadItem awaits an RxJava Single,
 * picks a season for a series, and publishes an ItemContext. A collector started in init reacts to
 * each new context: it rebuilds the details state, invalidates the paging source and reloads the
 * call-to-action. The list comes from a Pager whose source is chosen from the current context,
 * selected season and ordering. Headers come from _itemListHeader, and UI callbacks go through
 * whatever UiActions the owner has set.
 */
package tv.vhx.collection

import android.text.SpannableString
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.paging.InvalidatingPagingSourceFactory
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.cachedIn
import androidx.paging.insertHeaderItem
import androidx.paging.map
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.OttVideo
import com.valrebex.player.ott.models.video.metadata.SearchableMetadata
import io.reactivex.Single
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.rx2.await
import tv.vhx.VHXApplication
import tv.vhx.api.Api
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.api.models.item.descriptionHtml
import tv.vhx.api.models.item.MetadataHolder
import tv.vhx.navigation.NavigationTarget
import tv.vhx.routing.CallToActionRouter
import tv.vhx.tv.data.CountableItemsPagingSource
import tv.vhx.tv.itemsgrid.ItemsPagingSourceFactory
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
import tv.vhx.ui.item.listing.ItemsListAction
import tv.vhx.ui.item.listing.ItemsPagingAdapter
import tv.vhx.ui.item.listing.header.ItemsListHeader

/**
 * hideDetailsSection only seeds includeDetailsSection; Factory passes it in because
 * ViewModelProvider can only build a view model with constructor arguments through a factory.
 */
class ItemDetailsViewModel(
    hideDetailsSection: Boolean
) : ViewModel() {

    /**
     * Kept so that each new call-to-action load cancels the one still running, and only the newest
     * result reaches the details state.
     */
    private var loadCtaJob: Job? = null
    /**
     * Replaced every time the paging factory creates a source, so getItemsTotal reads the count of
     * the newest list generation.
     */
    private var latestItemsPagingSource: CountableItemsPagingSource? = null

    /**
     * Raised at the start of loadItem, loadSelectedSeason and each pass of the init collector; the
     * collector lowers it once it has handed off the call-to-action reload.
     */
    private val _isLoadingContent = MutableStateFlow(false)
    val isLoadingContent: StateFlow<Boolean> = _isLoadingContent

    /**
     * Each non-null value written here starts a pass of the init collector; null values are
     * written while loading and the collector skips them.
     */
    private val _itemContext = MutableStateFlow<ItemContext<*>?>(null)
    val itemContext: StateFlow<ItemContext<*>?> = _itemContext

    /**
     * Read on each collector pass, so a change takes effect at the next item or season change, not
     * on the state already shown.
     */
    var includeDetailsSection: Boolean = !hideDetailsSection

    private val _itemDetailsViewState = MutableStateFlow<ItemDetailsView.State?>(null)
    val itemDetailsViewState: StateFlow<ItemDetailsView.State?> = _itemDetailsViewState

    /**
     * Only read when a new PagingData generation is mapped in itemContentFlow, so it must be set
     * before the context change that invalidates the list.
     */
    private val _itemListHeader = MutableStateFlow<ItemsListHeader?>(null)

    /**
     * The setter invalidates only on a real change, so assigning the current ordering again does
     * not reload the list.
     */
    var currentOrdering: SortItemsDialogFactory.Ordering = SortItemsDialogFactory.Ordering.Default
        set(value) {
            if (field != value) {
                field = value
                itemsListPagingSourceFactory.invalidate()
            }
        }

    /**
     * Runs on every invalidate and reads the context, selected season and ordering as they are at
     * that moment. For a series with selectedSeasonId 12, the source lists collection 12 in
     * currentOrdering.param order. For a series with no selected season, or with no context yet,
     * contentType is null.
     */
    private val itemsListPagingSourceFactory = InvalidatingPagingSourceFactory {
        val contentType = itemContext.value?.let { itemContext ->
            when (val item = itemContext.item) {
                is Collection -> {
                    // A series lists the episodes of its selected season
                    if (item.type == CollectionType.SERIES) {
                        selectedSeasonId?.let { selectedSeason ->
                            ItemsPagingSourceFactory.ContentType.Collection(selectedSeason, currentOrdering.param)
                        }
                    } else {
                        ItemsPagingSourceFactory.ContentType.Collection(item.id, currentOrdering.param)
                    }
                }
                else -> ItemsPagingSourceFactory.ContentType.from(itemContext)
            }
        }
        ItemsPagingSourceFactory(contentType).create().also {
            latestItemsPagingSource = it
        }
    }

    /**
     * Pages hold 50 items, and the next page loads when the user is within 5 items of the end.
     * Each item gets as parent the context current when its page is mapped; for a series this is
     * the selected season.
     */
    private val itemsListPagerFlow: Flow<PagingData<ItemContext<Item>>> = Pager(PagingConfig(pageSize = 50, prefetchDistance = 5, enablePlaceholders = false), pagingSourceFactory = itemsListPagingSourceFactory).flow
        .map { pagingData -> pagingData.map { item -> ItemContext(item, itemContext.value?.let { ContextParent.from(it) }) } }
        .cachedIn(viewModelScope)

    /**
     * Cached again so the adapter can re-collect after a configuration change without restarting
     * the pager.
     */
    val itemContentFlow: Flow<PagingData<ItemsPagingAdapter.ListItem>> = itemsListPagerFlow
        // the header is the one set when the list's generation comes (a new header alone would present a listed generation again, and a stale header with it)
        .map { pagingData: PagingData<ItemContext<Item>> ->
            val itemListHeader = _itemListHeader.value
            val listItems: PagingData<ItemsPagingAdapter.ListItem> = pagingData.map { ItemsPagingAdapter.ListItem.Item(it) }
            // When a header is set, it becomes the first entry of the generation, ahead of every
            // item.
            itemListHeader?.let { listItems.insertHeaderItem(item = ItemsPagingAdapter.ListItem.Header(it)) } ?: listItems
        }
        .cachedIn(viewModelScope)

    /**
     * Set by the screen; while it is null, every callback below is dropped through the safe calls.
     */
    var uiActions: UiActions? = null
    /**
     * A non-null value is saved as the item's preferred season and loads that season, but only
     * once an item context exists. loadItem assigns it while the context is still null, so there
     * the setter does no loading and loadItem builds the header and context itself.
     */
    var selectedSeasonId: Long? = null
        set(value) {
            field = value
            if (value != null) {
                _itemContext.value?.item?.let { item ->
                    VHXApplication.preferences.setSelectedSeason(item.id, value)
                    loadSelectedSeason(item, value)
                }
            }
        }

    init {
        // collectLatest cancels a pass still suspended in withContext when a newer context
        // arrives, so only the latest item finishes its reload.
        viewModelScope.launch(Dispatchers.Default) {
            _itemContext.collectLatest { itemContext ->
                itemContext?.item?.let { item ->
                    val itemDetailsViewState = if (this@ItemDetailsViewModel.includeDetailsSection) {
                        buildItemDetailsViewStateFromItem(item)
                    } else {
                        null
                    }

                    // The details state is published before invalidating, so the list reload begun
                    // by invalidate runs alongside the new header state rather than the previous
                    // item's.
                    _isLoadingContent.value = true
                    _itemDetailsViewState.value = itemDetailsViewState
                    itemsListPagingSourceFactory.invalidate()
                    // reloadCallToActions only launches a job, so the loading flag drops without
                    // waiting for the call-to-action to be built.
                    withContext(Dispatchers.Main) {
                        reloadCallToActions()
                    }
                    _isLoadingContent.value = false
                }
            }
        }
    }

    /**
     * Returns the launched Job, and any failure from the Single or the season request is shown
     * through showErrorMessage instead of being thrown.
     */
    fun <T : Item> loadItem(asyncItem: Single<T>) =
        viewModelScope.launch(Dispatchers.Default) {
            try {
                _isLoadingContent.value = true
                // Nothing of an item shown before carries over to this one
                _itemContext.value = null
                _itemListHeader.value = null
                selectedSeasonId = null

                val item = asyncItem.await()

                var savedSeason: Collection? = null
                // Season choice is the saved preference if it is still among the series' seasons,
                // otherwise the first season. Example: saved id 7 with seasons [3, 5] gives 3. An
                // empty season list leaves savedSeason null, and the series is shown without a
                // season header.
                if (item is Collection && item.type == CollectionType.SERIES) {
                    val seasons = loadSeasons(item)
                    val savedSeasonId = VHXApplication.preferences.getSelectedSeason(item.id)
                    if (savedSeasonId != null) {
                        savedSeason = seasons.find { it.id == savedSeasonId }
                    }
                    if (savedSeason == null) {
                        savedSeason = seasons.firstOrNull()
                    }
                    if (savedSeason != null) {
                        selectedSeasonId = savedSeason.id
                    }
                }

                // The header is written before the context, so the list generation invalidated by
                // the collector for this context already sees the season header.
                withContext(Dispatchers.Main) {
                    if (savedSeason == null) {
                        _itemContext.value = ItemContext(item)
                    } else {
                        _itemListHeader.value = ItemsListHeader.SelectionListHeader(ItemContext(savedSeason, ContextParent.from(item)))
                        _itemContext.value = ItemContext(item, ContextParent.from(savedSeason))
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    uiActions?.showErrorMessage(e)
                }
            }
        }

    /**
     * Anything that is not a series collection gets an empty list without a network call.
     */
    private suspend fun loadSeasons(series: Item): List<Collection> = withContext(Dispatchers.Default) {
        if (series !is Collection || series.type != CollectionType.SERIES) return@withContext listOf<Collection>()

        Api.Collections.getCollectionSeasons(series.id).await()
    }

    /**
     * Runs when a season is picked. It fetches the season, sets its header and then publishes the
     * series context with that season as parent, which makes the init collector invalidate the
     * list.
     */
    private fun loadSelectedSeason(series: Item, seasonId: Long): Job = viewModelScope.launch(Dispatchers.Default) {
        try {
            _isLoadingContent.value = true

            val season = Api.Collections.getCollection(seasonId).await()
            val value = ItemContext(series, ContextParent.from(season))
            _itemListHeader.value = ItemsListHeader.SelectionListHeader(ItemContext(season, ContextParent.from(series)))

            withContext(Dispatchers.Main) {
                _itemContext.value = value
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                uiActions?.showErrorMessage(e)
            }
        }
    }

    /**
     * Does nothing until an item is loaded; the selected season, if any, is passed on so the
     * call-to-action can refer to it.
     */
    fun reloadCallToActions() {
        val item = _itemContext.value?.item ?: return
        loadCallToActions(item, selectedSeasonId?.let { CallToActionFactory.Config(it) })
    }

    /**
     * A failure in CallToActionFactory leaves callToAction null, which clears the container. When
     * the details section is hidden, the state is null, so copy does nothing and no call-to-action
     * is stored.
     */
    private fun loadCallToActions(item: Item, config: CallToActionFactory.Config? = null) {
        loadCtaJob?.cancel()
        loadCtaJob = viewModelScope.launch(Dispatchers.Default) {
            var callToAction: CallToAction? = null

            try {
                callToAction = CallToActionFactory(item, VHXApplication.session.getCachedUser(), config?.selectedSeasonId).create()
            } catch (ignored: Exception) {
            }

            _itemDetailsViewState.value = _itemDetailsViewState.value?.copy(callToActionContainerState = callToAction?.let {
                CallToActionContainer.State(listOf(CallToActionButton.State.from(it, CallToActionButton.Style.Primary, ::onCallToActionButtonPressed)))
            })
        }
    }

    /**
     * Writes only when the state actually changes, so collectors get no repeated emission for the
     * same expand state.
     */
    private fun updateDescriptionExpandedState(expandState: ItemDetailsView.State.ExpandState) {
        if (expandState != _itemDetailsViewState.value?.expandState) {
            _itemDetailsViewState.value = _itemDetailsViewState.value?.copy(expandState = expandState)
        }
    }

    /**
     * The description always starts collapsed. Items that are not a MetadataHolder get empty cast,
     * crew and tag lists.
     */
    private fun buildItemDetailsViewStateFromItem(item: Item): ItemDetailsView.State {
        val metadata: MetadataHolder? = item as? MetadataHolder
        return ItemDetailsView.State(
            itemState = ItemHeaderViewStateFactory.from(ItemContext(item)) {
                when (it) {
                    ItemHeaderView.State.Action.OptionsSelected -> {
                        uiActions?.showOptionsDialogForItem(ItemContext(item))
                    }
                    is ItemHeaderView.State.Action.MetadataSelected -> {
                        uiActions?.showMetadataSearch(it.metadata)
                    }
                    is ItemHeaderView.State.Action.ItemReferenceSelected -> {
                    }
                }
            },
            descriptionState = SpannableString(item.descriptionHtml),
            expandState = ItemDetailsView.State.ExpandState.Collapsed,
            cast = metadata?.metadata?.cast ?: listOf(),
            crew = metadata?.metadata?.crew ?: listOf(),
            tags = metadata?.metadata?.tags ?: listOf()) {
            // Expand presses toggle between Collapsed and Expanded, based on the state the view
            // reports as current.
            when (it) {
                is ItemDetailsView.State.Action.ExpandButtonPressed -> {
                    when (it.currentState) {
                        ItemDetailsView.State.ExpandState.Collapsed -> {
                            updateDescriptionExpandedState(ItemDetailsView.State.ExpandState.Expanded)
                        }
                        ItemDetailsView.State.ExpandState.Expanded -> {
                            updateDescriptionExpandedState(ItemDetailsView.State.ExpandState.Collapsed)
                        }
                        ItemDetailsView.State.ExpandState.AlwaysExpanded -> {
                            /** Nothing to toggle */
                        }
                    }
                }
                is ItemDetailsView.State.Action.MetadataSelected -> {
                    uiActions?.showMetadataSearch(it.searchableMetadata)
                }
            }
        }
    }

    private fun onCallToActionButtonPressed(callToAction: CallToAction) {
        // Account and purchase actions are routed to a navigation target, and watch actions go to
        // onStartWatchingPressed. HowToUpgrade, PreOrdered and WatchLive trigger nothing here.
        when (callToAction) {
            is CallToAction.Authenticate,
            is CallToAction.Subscribe,
            is CallToAction.HowToWatch,
            is CallToAction.Purchase -> CallToActionRouter(Screen.COLLECTION_DETAIL).getTargetFor(callToAction).let { uiActions?.navigateTo(it) }
            is CallToAction.HowToUpgrade -> {
            }
            is CallToAction.ResumeWatching -> uiActions?.onStartWatchingPressed(callToAction.itemContext)
            is CallToAction.StartWatching -> uiActions?.onStartWatchingPressed(callToAction.itemContext)
            is CallToAction.SetReminder -> uiActions?.setReminder(callToAction.itemContext)
            is CallToAction.PreOrdered -> {
            }
            is CallToAction.StartOver -> uiActions?.onStartWatchingPressed(callToAction.itemContext)
            is CallToAction.WatchLive -> {
            }
        }
    }

    /**
     * A missing or negative count becomes null. Example: a count of -1 gives null, and 0 gives 0.
     */
    private fun getItemsTotal() = latestItemsPagingSource?.count?.value.let {
        if (it != null && it >= 0) it else null
    }

    /**
     * Implemented by the screen hosting this view model to carry out navigation, dialogs and error
     * display.
     */
    interface UiActions {
        fun navigateTo(navigationTarget: NavigationTarget)
        fun showErrorMessage(error: Exception)
        fun onStartWatchingPressed(itemContext: ItemContext<OttVideo>)
        fun setReminder(itemContext: ItemContext<*>)
        fun onItemsListAction(itemsListAction: ItemsListAction)
        fun showOptionsDialogForItem(itemContext: ItemContext<*>)
        fun showMetadataSearch(searchableMetadata: SearchableMetadata)
    }

    /**
     * Needed so ViewModelProvider can pass hideDetailsSection to the constructor. It returns an
     * ItemDetailsViewModel whatever class is requested.
     */
    class Factory(private val hideDetailsSection: Boolean): ViewModelProvider.Factory {

        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return ItemDetailsViewModel(hideDetailsSection) as T
        }
    }
}
