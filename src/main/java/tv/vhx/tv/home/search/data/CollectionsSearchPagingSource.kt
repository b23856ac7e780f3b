package tv.vhx.tv.home.search.data

import kotlinx.coroutines.rx2.await
import tv.vhx.api.response.ItemsPage
import tv.vhx.interactors.brand.BrandInteractor

/**
 * Data source to load [Collection] items that match the [query].
 */
class CollectionsSearchPagingSource(
    query: String,
    pageLimit: Int = Int.MAX_VALUE,
) : SearchPagingSource(query, pageLimit) {

    override val source: suspend (Int) -> ItemsPage<*> = { page ->
        BrandInteractor.siteApiClient.searchApi.collections(query, page = page).await()
    }
}
