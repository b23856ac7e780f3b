/*
 * Loads search results one page at a time for a fixed query and filter set, starting at page 1.
 * Items are wrapped as Listable rows, and an empty first page becomes a single empty-state row.
 * Factory holds the current query and filters and creates sources from them. It invalidates the
 * latest source whenever either value changes, so the next source uses the new values.
 */
package tv.vhx.search

import androidx.paging.PagingSource
import androidx.paging.PagingState
import kotlinx.coroutines.rx2.await
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.lists.Listable

/** Pages the video or collection results of a search query with its selected filters. */
class SearchDataSource(
    private val isVideos: Boolean,
    private val query: String,
    private val filters: Map<SearchFilter, Set<SearchFilterOption>>
) : PagingSource<Int, Listable>() {

    /**
     * Running total of items this source has loaded. For example, pages of 20 and 7 items give 27.
     */
    private var count = 0

    /**
     * No refresh key, so a refresh restarts at page 1.
     */
    override fun getRefreshKey(state: PagingState<Int, Listable>): Int? = null

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, Listable> = try {
        val page = params.key ?: 1
        val searchApi = BrandInteractor.siteApiClient.searchApi
        val results = (if (isVideos) searchApi.videos(query, filters, page) else searchApi.collections(query, filters, page)).await()
        count += results.items.size
        // The empty-state row has no next key, which ends paging.
        if (page == 1 && results.items.isEmpty()) LoadResult.Page(listOf(Listable.EmptyState), null, null)
        else LoadResult.Page(results.items.map { Listable.Item(it) }, null, if (results.pagination.hasNextPage) page + 1 else null)
    } catch (e: Exception) {
        // Failures are returned as error results, so they show up in the adapter's load state.
        LoadResult.Error(e)
    }

    /** Makes the data sources of the current query and filters; an update invalidates the latest one. */
    class Factory(private val isVideos: Boolean) {
        private var query = ""
        private var filters = mapOf<SearchFilter, Set<SearchFilterOption>>()
        private var latest: SearchDataSource? = null

        fun create() = SearchDataSource(isVideos, query, filters).also { latest = it }

        fun updateQuery(query: String) {
            this.query = query
            // Invalidating makes Paging drop that source, and the next create() reads the new
            // value.
            latest?.invalidate()
        }

        fun updateSearchFilters(filters: Map<SearchFilter, Set<SearchFilterOption>>) {
            this.filters = filters
            latest?.invalidate()
        }

        /**
         * Reports the latest source's total, or 0 before any source has been created.
         */
        fun lastSourceCount() = latest?.count ?: 0
    }
}
