/*
 * Turns a suspend page fetcher into a Paging source keyed by page numbers starting at 1. Each
 * subclass only supplies `source`; `load` turns every response into a page and publishes the
 * server's total count through `count`.
 */
package tv.vhx.tv.data

import androidx.paging.PagingSource
import androidx.paging.PagingState
import com.valrebex.player.ott.models.Item
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import tv.vhx.api.response.ItemsPage

abstract class CountableItemsPagingSource : PagingSource<Int, Item>() {

    /**
     * Holds -1 until a page has loaded, then the count reported by the most recently loaded page.
     */
    private val _count = MutableStateFlow(-1)
    val count: StateFlow<Int> = _count

    // A refresh always restarts from the first page.
    override fun getRefreshKey(state: PagingState<Int, Item>): Int = 1

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, Item> {
        return try {
            val currentPage = params.key ?: 1
            val response = source(currentPage)
            _count.value = response.pagination.count
            // For example, page 3 with more pages after it gives nextKey 4. prevKey is always
            // null, so paging only runs forward.
            val nextKey = if (response.pagination.hasNextPage) currentPage.plus(1) else null
            LoadResult.Page(response.items, null, nextKey)
        } catch (exception: Exception) {
            // Any exception from the fetch becomes an error result for the pager instead of being
            // thrown.
            LoadResult.Error(exception)
        }
    }

    abstract val source: suspend (page: Int) -> ItemsPage<*>

    companion object {
        // Because this is a getter, each access builds a new source. A fresh instance is needed
        // because a Paging source cannot be reused once it is invalidated.
        val empty: CountableItemsPagingSource
            get() = object : CountableItemsPagingSource() {
                override val source: suspend (page: Int) -> ItemsPage<*> = {
                    ItemsPage.empty
                }
            }
    }
}
