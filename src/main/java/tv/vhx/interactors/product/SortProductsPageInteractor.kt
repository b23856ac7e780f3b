/*
 * Reorders a products page to follow a given list of IDs and keeps the original pagination
 * unchanged.
 */
package tv.vhx.interactors.product

import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.response.ProductsPage

object SortProductsPageInteractor {
    fun sort(productIds: List<Long>, productsPage: ProductsPage): ProductsPage {
        val results = ArrayList<OTTProduct>()

        val productsMap = productsPage.items.associateBy { it.id }

        // IDs missing from the page are skipped, a repeated ID adds its product again, and page
        // items not listed are dropped.
        productIds.forEach { id ->
            productsMap[id]?.let {
                results.add(it)
            }
        }

        return ProductsPage(
            results,
            productsPage.pagination,
        )
    }
}
