/*
 * Supplies the base row source with the items a product includes, under the what's-included
 * header.
 */
package tv.vhx.tv.details.data

import kotlinx.coroutines.reactive.awaitFirst
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.response.ItemsPage
import tv.vhx.interactors.brand.BrandInteractor

/** The row of what a product includes. */
class TvOttProductRowsPagingSource(private val product: OTTProduct) :
    TvItemsRowPagingSource(product, VHXApplication.getString(R.string.product_whats_included_text)) {

    /**
     * Always asks for page 1 at the base's size, and awaitFirst takes the first emission as the
     * page.
     */
    override suspend fun firstPage(pageSize: Int): ItemsPage<*> =
        BrandInteractor.siteApiClient.product(product.id).items(1, pageSize, true).awaitFirst()
}
