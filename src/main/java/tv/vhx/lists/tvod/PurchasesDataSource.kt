/*
 * Loads the user's purchases page by page for a paging list, keeping only TVOD products. Pages
 * only move forward, and any exception becomes an error result instead of being thrown.
 */
package tv.vhx.lists.tvod

import androidx.paging.PagingSource
import androidx.paging.PagingState

import kotlinx.coroutines.rx2.await

import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.product.ProductType
import tv.vhx.api.models.product.type
import tv.vhx.api.response.ItemsPage
import tv.vhx.controllers.UserController
import tv.vhx.lists.Listable

class PurchasesDataSource : PagingSource<Int, Listable>() {

    private val defaultKey = 1

    /**
     * Refresh ignores the current scroll position and always restarts from the first page.
     */
    override fun getRefreshKey(state: PagingState<Int, Listable>): Int? {
        return defaultKey
    }

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, Listable> {
        try {
            val pageNumber = params.key ?: defaultKey

            // With no purchases manager, an empty page stands in, so the list falls through to the
            // empty-state entry.
            val page = UserController.purchasesManager
                ?.items(pageNumber)
                ?.await()
                ?: ItemsPage.empty

            val prevKey = null
            val nextKey = if (page.pagination.hasNextPage) pageNumber + 1 else null

            // Only TVOD products are listed as purchases
            val list = page.items
                .filter { it is OTTProduct && it.type == ProductType.TVOD }
                .map { Listable.Item(it) }

            // Only a first page that is also the last and has no TVOD items shows the empty state;
            // an empty later page just adds nothing.
            return if (list.isEmpty() && pageNumber == defaultKey && nextKey == null) {
                LoadResult.Page(listOf(Listable.EmptyState), null, null)
            } else {
                LoadResult.Page(list, prevKey, nextKey)
            }
        } catch (exception: Exception) {
            return LoadResult.Error(exception)
        }
    }
}
