/*
 * A single-page paging source for the purchase screen. One load fetches all products of
 * productIds, looks up each product's buy and rent store offers, and turns the results into
 * sections. The first product becomes the header and the buy/rent details, and the rest follow as
 * options under a collapsed more-options header. With no products the page is empty.
 */
package tv.vhx.ui.product

import androidx.paging.PagingSource
import androidx.paging.PagingState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.rx2.await
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.billing.BillingViewModel
import tv.vhx.controllers.access.AccessController
import tv.vhx.ui.access.ProductAccessInfo

/** Loads the products of [productIds] with their store prices, as the sections of the purchase screen. */
class ProductPurchaseRepository(
    scope: CoroutineScope,
    private val productIds: List<Long>,
    private val siteApiClient: VimeoOTTApiClient.SiteApiClient,
    private val billingViewModel: BillingViewModel
) : PagingSource<Int, PurchaseDialogSection>() {

    /**
     * Returns null because there is a single page with no keys.
     */
    override fun getRefreshKey(state: PagingState<Int, PurchaseDialogSection>): Int? = null

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, PurchaseDialogSection> = try {
        val infos = siteApiClient.products(productIds).await().items.map { product ->
            val buySku = product.skus?.googlePurchase
            val rentSku = product.skus?.googleRental
            // Store offers are fetched one product at a time, for only the SKUs that exist, so a
            // product without SKUs asks for an empty list.
            val inApps = billingViewModel.products(listOfNotNull(buySku, rentSku)).await()
            ProductAccessInfo(product, AccessController.isProductUnlocked(product.id),
                inApps.firstOrNull { it.sku == buySku }, inApps.firstOrNull { it.sku == rentSku })
        }
        LoadResult.Page(sectionsOf(infos), prevKey = null, nextKey = null)
    } catch (e: Exception) {
        // Any failure in the API call or the store lookup becomes an error result for the whole
        // page.
        LoadResult.Error(e)
    }

    private fun sectionsOf(infos: List<ProductAccessInfo>): List<PurchaseDialogSection> {
        val first = infos.firstOrNull() ?: return emptyList()
        val others = infos.drop(1)
        return listOf(PurchaseDialogSection.ItemHeader(first), PurchaseDialogSection.PurchaseDetails(first)) +
            listOfNotNull(PurchaseDialogSection.MoreOptionsHeader(PurchaseDialogSection.MoreOptionsHeader.State.COLLAPSED).takeIf { others.isNotEmpty() }) +
            others.map { PurchaseDialogSection.ProductOption(it) }
    }
}
