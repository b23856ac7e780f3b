/*
 * Paged item grid data that also reports the item count of whichever paging source is currently
 * live. Each time the Pager needs a new paging source, it calls sourceFactory and publishes that
 * source into lastSourceFlow. itemsCountFlow and itemsCount both read the count from that latest
 * source. Until the first source is created, they read from the empty source.
 */
package tv.vhx.tv.itemsgrid

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.cachedIn
import com.valrebex.player.ott.models.Item
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.transformLatest
import tv.vhx.tv.data.CountableItemsPagingSource

class TvItemsGridViewModel(sourceFactory: () -> CountableItemsPagingSource) : ViewModel() {

    private val lastSourceFlow = MutableStateFlow(CountableItemsPagingSource.empty)
    /**
     * transformLatest stops collecting the old source's count when a newer source arrives, so
     * counts from stale sources never reach collectors.
     */
    val itemsCountFlow: Flow<Int> = lastSourceFlow.transformLatest { emitAll(it.count) }

    /**
     * Reads the current count synchronously, so it can lag behind a source the Pager has only just
     * created.
     */
    val itemsCount: Int
        get() = lastSourceFlow.value.count.value

    /**
     * Pages load 50 items at a time, with placeholders enabled. cachedIn shares the loaded pages
     * across collectors while viewModelScope lives.
     */
    val itemsPagingDataFlow: Flow<PagingData<Item>> = Pager(
        PagingConfig(
        pageSize = 50,
        prefetchDistance = 50,
        enablePlaceholders = true,
    )) {
        // Remember the latest source so its item count can be observed
        sourceFactory().also { lastSourceFlow.tryEmit(it) }
    }.flow.cachedIn(viewModelScope)

    class Factory(private val sourceFactory: () -> CountableItemsPagingSource) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return TvItemsGridViewModel(sourceFactory) as T
        }
    }
}
