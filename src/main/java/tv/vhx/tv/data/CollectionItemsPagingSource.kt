/*
 * Pages through one collection's items by page number, passing the optional ordering as the sort
 * and always forcing an update. Each page is taken from the first emission of the request.
 */
package tv.vhx.tv.data

import kotlinx.coroutines.reactive.awaitFirst
import tv.vhx.api.response.ItemsPage
import tv.vhx.interactors.brand.BrandInteractor

class CollectionItemsPagingSource(
    private val collectionId: Long,
    private val ordering: String?
) : CountableItemsPagingSource() {

    override val source: suspend (page: Int) -> ItemsPage<*> = { page ->
        BrandInteractor.siteApiClient
            .collection(collectionId)
            .items(page, forceUpdate = true, sortBy = ordering)
            .awaitFirst()
    }
}
