/*
 * Builds the browse screen's state for one site: featured, resume and notification rows come from
 * refreshable sources, and category rows come from a paged loader. Calling refresh on a source
 * re-emits its flow, and invalidating the paging factory reloads the categories. While live items
 * are in the featured row, a polling coroutine writes their updated status into
 * updatedFeaturedBrowseRows. stopLiveCheck and onCleared cancel that polling, and onCleared also
 * disposes the Rx work added to compositeDisposable.
 */
package tv.vhx.browse

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.paging.InvalidatingPagingSourceFactory
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.cachedIn
import com.valrebex.player.ott.api.OttClient
import com.valrebex.player.ott.models.Item
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import java.util.HashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.await
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.ExtraFile
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionWithItems
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.video.Video
import tv.vhx.browse.BrowseRowItem.RowItem
import tv.vhx.controllers.UserController
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext

class BrowseViewModel(siteId: Long) : ViewModel() {

    /**
     * Returns a BrowseViewModel for the given site whatever modelClass is asked for, so the
     * unchecked cast only holds when it is requested for BrowseViewModel.
     */
    class Factory(val siteId: Long) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return BrowseViewModel(siteId) as T
        }
    }

    /**
     * Site-scoped client shared by the categories paging source and the live event status
     * requests.
     */
    val siteApiClient: VimeoOTTApiClient.SiteApiClient = VimeoOTTApiClient.site(siteId)

    private val refreshNotificationRowFlow = RefreshableFlowSource<Unit?>(null)
    private val refreshFeaturedRowFlow = RefreshableFlowSource<Collection?>(null)
    internal val refreshResumeRowFlow = RefreshableFlowSource<CollectionWithItems<Item>?>(null)
    /**
     * The controller's callback refreshes the notification source, so any change it reports
     * re-emits notificationRowFlow.
     */
    internal val notificationsController = NotificationsController {
        refreshNotificationRowFlow.refresh()
    }

    /**
     * Live polling reads currentValue on each cycle; while this is null, a cycle finds no live
     * items and polling ends.
     */
    internal var featuredRowItemsSource: CollectionItemsSource<BrowseRowItem>? = null

    private var liveUpdatesJob: Job? = null

    internal val compositeDisposable = CompositeDisposable()

    /**
     * Cancels live polling and disposes pending Rx subscriptions, such as the resume reload, so
     * they don't outlive the model.
     */
    override fun onCleared() {
        super.onCleared()
        stopLiveCheck()
        compositeDisposable.clear()
    }

    fun refreshNotificationRowFlow() {
        refreshNotificationRowFlow.refresh()
    }

    /**
     * Each invalidate makes the factory create a new CategoriesPagingSource, which is handed the
     * featured refresh source.
     */
    private var browsePagingSourceFactory = InvalidatingPagingSourceFactory<Int, Collection>{
        CategoriesPagingSource(siteApiClient, this.refreshFeaturedRowFlow)
    }

    /**
     * Loads 50 categories per page and fetches the next page once within 5 items of the end,
     * without placeholder entries.
     */
    private val categoriesPager = Pager(
        PagingConfig(
            pageSize = 50, prefetchDistance = 5, enablePlaceholders = false
        ),
        pagingSourceFactory = browsePagingSourceFactory
    )

    /**
     * Per-category item sources, keyed by a Long id, shared with the row flows.
     */
    internal val categoryItemsSourceMap = hashMapOf<Long, ItemsSource<BrowseRowItem>>()

    /**
     * Featured items whose live status was refreshed, keyed by item id; polling assigns a new map
     * each cycle, while stop and reload clear the current map in place.
     */
    internal val updatedFeaturedBrowseRows = RefreshableFlowSource<HashMap<Long, BrowseRowItem>>(hashMapOf())

    // Polls the live status of the featured row items; stops once no live items remain.
    fun startLiveCheck() {
        // Repeated calls while a poller is active return here, so only one poller runs; a finished
        // or cancelled job is replaced.
        liveUpdatesJob?.run {
            if (isActive) {
                return
            }
        }
        liveUpdatesJob = viewModelScope.launch {
            run breakPolling@ {
                while (isActive) {
                    // The wait comes before the check, so the first status request happens 20
                    // seconds after starting.
                    delay(TimeUnit.SECONDS.toMillis(LIVE_REFRESH_DELAY))
                    var hasLiveEvents = false
                    val rowItems = hashMapOf<Long, BrowseRowItem>()
                    // When the source or its value is null, hasLiveEvents stays false and polling
                    // ends below.
                    featuredRowItemsSource?.currentValue?.let { currentValue ->
                        // Ensure loop immediately stops if flow scope cancelled
                        run breakLiveEventsForLoop@ {
                            currentValue.forEach { item ->
                                if (!isActive) {
                                    // Leaves only the item loop; the while condition then sees the
                                    // cancellation and stops.
                                    return@breakLiveEventsForLoop
                                }
                                if (item is RowItem) {
                                    when (val productItem = item.itemContext.item) {
                                        is LiveEvent -> {
                                            hasLiveEvents = true
                                            // A failed status request is swallowed, so that item
                                            // keeps its old state and polling continues, since
                                            // hasLiveEvents is already set.
                                            try {
                                                val statusResponse =
                                                    siteApiClient.liveEvent(productItem.id).getStatus().await()
                                                // Only the latest video's id and status are
                                                // replaced; if latestVideo is null it stays null.
                                                val updatedLiveEvent = productItem.copy(
                                                    latestVideo = productItem.latestVideo?.copy(
                                                        id = statusResponse.latestVideoId,
                                                        status = statusResponse.liveStatus
                                                    )
                                                )
                                                rowItems[updatedLiveEvent.id] = RowItem(item.itemContext.copy(item = updatedLiveEvent))
                                            } catch (e: Exception) {}
                                        }
                                        is Video -> {
                                            if (productItem.isLiveVideo) {
                                                hasLiveEvents = true
                                                try {
                                                    val liveStatus =
                                                        OttClient.getInstance().getLiveStatus(productItem.id).await()
                                                    // Unlike the live event, which is copied, the Video
                                                    // is changed in place, and the new RowItem wraps the
                                                    // same object.
                                                    productItem.liveStatus = liveStatus
                                                    rowItems[productItem.id] = RowItem(item.itemContext.copy(item = productItem))
                                                } catch (e: Exception) {}
                                            }
                                        }
                                        else -> {}
                                    }
                                }
                            }
                        }
                    }
                    // For example, a featured row holding only regular videos ends polling after
                    // the first 20-second wait. Live items whose request failed still count as
                    // live.
                    if (!hasLiveEvents) {
                        return@breakPolling
                    }
                    // Holds only live items whose status request succeeded in this cycle.
                    updatedFeaturedBrowseRows.value = rowItems
                }
            }
        }
    }

    fun stopLiveCheck() {
        liveUpdatesJob?.cancel()
        updatedFeaturedBrowseRows.value.clear()
    }

    /**
     * Clears live updates, makes the Pager reload categories from a new source, then refreshes the
     * resume row.
     */
    fun reloadBrowse() {
        updatedFeaturedBrowseRows.value.clear()
        browsePagingSourceFactory.invalidate()
        reloadResumeRow()
    }

    fun reloadResumeRow() {
        // ResumeRowReloadConsumer handles the refresh result; the subscription is added to
        // compositeDisposable so onCleared disposes it.
        UserController.withResumeManager { rm ->
            rm.refresh().subscribe(ResumeRowReloadConsumer(this)).addTo(compositeDisposable)
        }
    }

// | FLOW |

    val featuredRowFlow: Flow<BrowseRow> = FeaturedRowFlow(refreshFeaturedRowFlow.flow, this)

    /**
     * cachedIn keeps loaded pages in viewModelScope, so a new collector reuses them instead of
     * reloading.
     */
    val categoriesFlow: Flow<PagingData<BrowseRow.CategoryRow>> =
        CategoryRowsFlow(categoriesPager.flow, this).cachedIn(viewModelScope)

    val resumeRowFlow: Flow<BrowseRow?> = ResumeRowFlow(refreshResumeRowFlow.flow, this)

    val notificationRowFlow: Flow<BrowseRow?> = NotificationRowFlow(refreshNotificationRowFlow.flow, this)

// | END FLOW |

    companion object {
        const val FEATURED_PAGE_SIZE = 50

        // Number of regular items shown in a row before the "see more" entry.
        const val MAX_ITEMS_PER_ROW = 9

        // Seconds between live status polls.
        const val LIVE_REFRESH_DELAY = 20L

        // Caps the row at MAX_ITEMS_PER_ROW items, followed by a "see more" entry.
        internal fun resumeRowItemsMapper(collectionWithItems: CollectionWithItems<Item>, parent: ContextParent.Collection.Resume, result: List<Item>): List<BrowseRowItem> {

            val rowItems = mutableListOf<BrowseRowItem>()

            // With 12 items, indices 0–8 become row items, index 9 becomes the see-more entry and
            // 10–11 are dropped, giving 10 entries. With exactly 10 items the tenth is replaced by
            // see-more; with 9 or fewer there is none.
            result.forEachIndexed { index, item ->
                val rowItem: BrowseRowItem? = when {
                    index == MAX_ITEMS_PER_ROW -> BrowseRowItem.SeeMoreRowItem(collectionWithItems.collection)
                    index > MAX_ITEMS_PER_ROW -> null
                    // ExtraFile items get their own row item type; all other items become plain
                    // row items.
                    item is ExtraFile -> BrowseRowItem.ExtraRowItem(ItemContext(item, parent))
                    else -> BrowseRowItem.RowItem(ItemContext(item, parent))
                }
                if (rowItem != null) {
                    rowItems += rowItem
                }
            }
            return rowItems
        }
    }
}
