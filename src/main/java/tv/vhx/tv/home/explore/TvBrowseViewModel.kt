/*
 * Supplies the TV browse screen with paged category rows and with periodic live-status updates for
 * live items. Category rows come from a Pager whose paging sources are built by an invalidating
 * factory, so refresh() replaces the current source. Live items are handed in through
 * setLiveContent(), and LiveContentStatusChecker polls their status on a background coroutine. It
 * publishes each round's results as a map keyed by item id. The UI must call startLiveCheck() and
 * stopLiveCheck() to run the polling, and onCleared() stops it too.
 */
package tv.vhx.tv.home.explore

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.InvalidatingPagingSourceFactory
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.cachedIn

import com.valrebex.player.ott.api.OttClient
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.OttVideo

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.await

import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.video.Video
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.tv.home.explore.data.TvBrowseCategoriesPagingSource
import tv.vhx.tv.row.CollectionItemsListRow

class TvBrowseViewModel : ViewModel() {

    /**
     * Each invalidation makes the factory build a fresh paging source, and each source receives
     * viewModelScope.
     */
    private val pagingSourceFactory = InvalidatingPagingSourceFactory<Int, CollectionItemsListRow> {
        TvBrowseCategoriesPagingSource(viewModelScope)
    }

    /**
     * cachedIn keeps loaded pages for the view model's lifetime, so a new collector gets the
     * cached rows instead of a reload.
     */
    val categoriesFlow: Flow<PagingData<CollectionItemsListRow>> = Pager(
        config = PagingConfig(pageSize = 50, prefetchDistance = 10, enablePlaceholders = false),
        pagingSourceFactory = pagingSourceFactory
    ).flow.cachedIn(viewModelScope)


    /**
     * Guarded by synchronizing on itself, because setLiveContent writes it on the caller's thread
     * while the checker reads it on an IO thread.
     */
    private val liveContentItems: ArrayList<Item> = ArrayList()
    /**
     * The provider returns a copy taken under the lock, so a poll never iterates the list while it
     * is being cleared or refilled.
     */
    private val liveContentStatusChecker = LiveContentStatusChecker(viewModelScope, { synchronized(liveContentItems) { liveContentItems.toList() } })
    val liveContentStatusFlow = liveContentStatusChecker.updatedItems

    override fun onCleared() {
        super.onCleared()
        liveContentStatusChecker.stopCheck()
    }

    fun refresh() {
        // Invalidates the current source; the Pager then asks the factory for a new one and
        // reloads from the start.
        pagingSourceFactory.invalidate()
    }

    fun startLiveCheck() {
        liveContentStatusChecker.startCheck()
    }

    fun stopLiveCheck() {
        liveContentStatusChecker.stopCheck()
    }

    /**
     * Replaces the whole list, and the next poll round reads the new contents.
     */
    fun setLiveContent(items: List<Item>) = synchronized(liveContentItems) {
        liveContentItems.clear()
        liveContentItems.addAll(items)
    }

    class LiveContentStatusChecker(
        private val scope: CoroutineScope,
        private val contentProvider: () -> List<Item>,
        private val siteApiClient: VimeoOTTApiClient.SiteApiClient = BrandInteractor.siteApiClient,
        private val checkIntervalInSeconds: Long = 20
    ) {
        /**
         * Null until the first startCheck(); a cancelled job is replaced on the next start.
         */
        private var liveUpdatesJob: Job? = null

        // The counter makes every check emit, even when the map equals the previous one
        private val _updatedItems = MutableStateFlow<Pair<Int, Map<Long, Item>>>(Pair(Int.MIN_VALUE, emptyMap<Long, Item>()))
        /**
         * Drops the counter so collectors see only the id-to-item map.
         */
        val updatedItems: Flow<Map<Long, Item>> = _updatedItems.map { it.second }

        fun stopCheck() {
            liveUpdatesJob?.cancel()
        }

        fun startCheck() {
            // Prevents a second polling loop while one runs; after stopCheck() the job is
            // inactive, so a new loop starts.
            if (liveUpdatesJob?.isActive == true) return

            liveUpdatesJob = scope.launch(Dispatchers.IO) {
                while (isActive) {
                    // The wait comes first, so with the default of 20 the first update arrives
                    // about 20 seconds after starting.
                    delay(TimeUnit.SECONDS.toMillis(checkIntervalInSeconds))
                    val liveItems = contentProvider().filter { it is LiveEvent || (it is OttVideo && it.isLiveVideo) }
                    val updated = HashMap<Long, Item>(liveItems.size)
                    for (item in liveItems) {
                        // Stops the round early once the job is cancelled.
                        if (!isActive) break
                        if (item is LiveEvent) {
                            try {
                                val liveStatus = siteApiClient.liveEvent(item.id).getStatus().await()
                                // Stores a copy of the event with a latestVideo built from the
                                // fetched status; a null latestVideo stays null.
                                updated[item.id] = item.copy(latestVideo = item.latestVideo?.copy(liveStatus.latestVideoId, liveStatus.liveStatus))
                            } catch (e: Exception) {
                                // Items whose status can't be fetched are left out of this update
                            }
                        } else if (item is Video) {
                            if (!item.isLiveVideo) continue
                            val liveId = item.id
                            try {
                                val liveStatus = OttClient.getInstance().getLiveStatus(liveId).await()
                                // Unlike events, the video is changed in place, so the object held
                                // in the content list changes too.
                                item.liveStatus = liveStatus
                                updated[liveId] = item
                            } catch (e: Exception) {
                                // Items whose status can't be fetched are left out of this update
                            }
                        }
                    }

                    // The counter changes on every assignment, e.g. MIN_VALUE to MIN_VALUE+1, so
                    // the StateFlow emits even when the map, or an empty map after failed fetches,
                    // is the same as last time.
                    _updatedItems.value = _updatedItems.value.first + 1 to updated
                }
            }
        }
    }
}
