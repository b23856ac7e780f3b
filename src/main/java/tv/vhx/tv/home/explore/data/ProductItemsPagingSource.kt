package tv.vhx.tv.home.explore.data

import kotlinx.coroutines.reactive.awaitFirst
import tv.vhx.api.response.ItemsPage
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.tv.data.CountableItemsPagingSource

/**
 * Data source to load items contained within the product with [productId].
 */
class ProductItemsPagingSource(val productId: Long) : CountableItemsPagingSource() {

    override val source: suspend (Int) -> ItemsPage<*> = { page ->
        BrandInteractor.siteApiClient
            .product(productId)
            .items(page, forceUpdate = true)
            .awaitFirst()
    }
}
