/*
 * Wraps the purchases API: it builds the purchases collection, fetches pages of products while
 * noting whether the first page has a TVOD product, and deletes expired purchases.
 */
package tv.vhx.tvod

import io.reactivex.Completable
import io.reactivex.Single
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.product.ProductType
import tv.vhx.api.models.product.type
import tv.vhx.api.response.ProductsPage

/** The user's purchased products, shown as collection -3. */
class PurchasesManager(private val purchasesApi: VimeoOTTApiClient.PurchasesApiClient) {
    private var hasTvod = false

    fun getAsyncCollection(): Single<Collection> = Single.fromCallable {
        Collection().apply {
            id = -3L
            title = VHXApplication.getString(R.string.library_tabs_purchases_title_text)
        }
    }

    fun items(page: Int = 1): Single<ProductsPage> = purchasesApi.items(page)
        .doOnSuccess { if (page == 1) hasTvod = it.items.any { product -> product.type == ProductType.TVOD } }

    /** Whether the last fetched first page holds a rental or a purchase. */
    fun hasTvodPurchases(): Boolean = hasTvod

    fun deleteExpiredPurchases(): Completable = purchasesApi.listExpired()
        .flatMapCompletable { expired -> Completable.merge(expired.map { purchasesApi.delete(it.productId) }) }
}
