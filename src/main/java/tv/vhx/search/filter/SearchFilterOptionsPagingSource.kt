/*
 * Supplies the paged option list for one search filter. Each load fetches a numbered page from the
 * site search API and awaits its Rx result, and any exception becomes a load error.
 */
package tv.vhx.search.filter

import androidx.paging.PagingSource
import androidx.paging.PagingState
import kotlinx.coroutines.rx2.await
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.search.SearchFilter
import tv.vhx.search.SearchFilterOption

class SearchFilterOptionsPagingSource(private val searchFilter: SearchFilter): PagingSource<Int, SearchFilterOption>() {

    override fun getRefreshKey(state: PagingState<Int, SearchFilterOption>): Int? {
        // Any refresh starts again from page 1, whatever position the state holds.
        return 1
    }

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, SearchFilterOption> {
        return try {
            val page = params.key ?: 1
            val filterOptions = BrandInteractor.siteApiClient.searchApi.filterOptions(searchFilter, page).await()
            // For example, page 3 with hasNextPage true gives next key 4, and false ends paging;
            // prevKey stays null, so paging runs forward only.
            val nextKey = if (filterOptions.pagination.hasNextPage) page + 1 else null

            LoadResult.Page(
                data = filterOptions.options,
                prevKey = null,
                nextKey = nextKey
            )
        } catch (ex: Exception) {
            LoadResult.Error(ex)
        }
    }
}
