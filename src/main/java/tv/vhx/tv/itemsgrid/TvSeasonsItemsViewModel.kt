/*
 * Keeps one paging flow per season id, each cached in the view model scope so its loaded pages are
 * replayed to a new collector. A refreshNetwork call drops that season's flow, so a new Pager
 * loads it from scratch.
 */
package tv.vhx.tv.itemsgrid

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.cachedIn
import com.valrebex.player.ott.models.Item
import kotlinx.coroutines.flow.Flow
import tv.vhx.tv.data.CollectionItemsPagingSource

/** The episodes of seasons, kept per season until a network refresh is asked for. */
class TvSeasonsItemsViewModel : ViewModel() {

    private val flows = HashMap<Long, Flow<PagingData<Item>>>()

    fun getFlowFor(seasonId: Long, refreshNetwork: Boolean): Flow<PagingData<Item>> {
        if (refreshNetwork) flows.remove(seasonId)
        return flows.getOrPut(seasonId) {
            Pager(PagingConfig(pageSize = 50)) { CollectionItemsPagingSource(seasonId, null) }.flow.cachedIn(viewModelScope)
        }
    }
}
