package tv.vhx.tv.home.search.data

import kotlinx.coroutines.rx2.await
import tv.vhx.api.response.ItemsPage
import tv.vhx.interactors.brand.BrandInteractor

/**
 * Data source to load [OttVideo] items that match the [query].
 */
class VideosSearchPagingSource(
    query: String,
    pageLimit: Int = Int.MAX_VALUE
) : SearchPagingSource(query, pageLimit) {

    override val source: suspend (Int) -> ItemsPage<*> = { page ->
        BrandInteractor.siteApiClient.searchApi.videos(query, page = page).await()
    }
}
