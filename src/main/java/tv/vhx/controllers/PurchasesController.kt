/*
 * Fetches pages of the user's purchases and remembers the count reported by the first page. A user
 * must be signed in, because the userId is forced non-null.
 */
package tv.vhx.controllers

import io.reactivex.Single
import tv.vhx.VHXApplication
import tv.vhx.api.response.ProductsPage
import tv.vhx.interactors.brand.BrandInteractor

/** The signed-in user's purchased (TVOD) products. */
object PurchasesController {

    /**
     * Stays 0 until a first-page fetch succeeds.
     */
    private var purchasedTvods = 0

    fun purchasedTvodsCount(): Int = purchasedTvods

    fun tvodItems(pageNumber: Int = 1, pageSize: Int? = null): Single<ProductsPage> =
        BrandInteractor.siteApiClient.user(VHXApplication.preferences.userId!!).purchasesApi.items(pageNumber, pageSize)
            .doOnSuccess { if (pageNumber == 1) purchasedTvods = it.pagination.count }
}
