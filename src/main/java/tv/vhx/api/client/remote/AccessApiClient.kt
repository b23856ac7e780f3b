/*
 * Holds the signed-in customer and the ids of their active products as LiveData.
 * updateUserPermissions fetches the current user, then that user's products, saves the customer
 * and subscription info to preferences, and publishes the customer, ids and signed-in flag.
 * Callers observe the read-only views; only publish writes the mutable ones.
 */
package tv.vhx.api.client.remote

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.reactivex.Single
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.models.Customer
import tv.vhx.api.models.Pagination
import tv.vhx.api.models.product.purchased.PurchasedProduct
import tv.vhx.api.response.ProductsPage
import tv.vhx.api.response.UserSubscriptionsResponse
import tv.vhx.controllers.UserController
import tv.vhx.interactors.brand.BrandInteractor

/** The signed-in customer and the products they have unlocked, as the site tells them. */
object AccessApiClient {
    private val customer = MutableLiveData<Customer?>()
    private val unlockedProductIds = MutableLiveData<List<Long>>()
    private val authenticated = MutableLiveData<Boolean>()

    val customerLiveData: LiveData<Customer?> = customer

    @JvmField
    val unlockedProductIdsLiveData: LiveData<List<Long>> = unlockedProductIds

    fun getAuthenticatedLiveData(): LiveData<Boolean> = authenticated

    fun getUnlockedProductIdsLiveData(): LiveData<List<Long>> = unlockedProductIdsLiveData

    /** Fetches the customer and the ids of their active products, and publishes them. */
    fun updateUserPermissions(): Single<List<Long>> {
        // Signed out: emits an empty list and publishes a null customer, so authenticated becomes
        // false.
        if (!VHXApplication.preferences.isLoggedIn) return Single.just(emptyList<Long>()).doOnSuccess { publish(null, it) }
        // Only the single page userProducts returns is read; subscription info comes from all its
        // items, the ids from active PurchasedProducts only.
        return RestClient.apiServices.me().flatMap { me ->
            BrandInteractor.siteApiClient.remoteApiClient.userApi(me.id!!).userProducts()
                .doOnSuccess { page -> VHXApplication.preferences.userSubscriptionInfo = UserSubscriptionsResponse(page.items, page.pagination).getUserSubscriptionInfo() }
                .map { page -> page.items.filterIsInstance<PurchasedProduct>().filter { it.isActive() }.map { it.id } }
                .doOnSuccess { ids ->
                    VHXApplication.preferences.customer = me
                    // publish only posts, so the Single can emit its ids before the LiveData
                    // values change.
                    publish(me, ids)
                }
        }
    }

    /** The user's purchases (rentals and buys), kept for offline checks. */
    fun getPayPerViewStatus(): Single<ProductsPage> =
        UserController.purchasesManager?.items() ?: Single.just(ProductsPage(emptyList(), Pagination.empty))

    /**
     * Maps completion of the revoke call to true; a failure stays an error.
     */
    fun revokeOtherDevicesToken(): Single<Boolean> = RestClient.apiServices.revokeOtherDevicesToken().toSingleDefault(true)

    /**
     * Posted to the UI handler because LiveData values are set here with value, which must run on
     * the main thread.
     */
    private fun publish(me: Customer?, ids: List<Long>) = VHXApplication.uiHandler.post {
        customer.value = me
        unlockedProductIds.value = ids
        authenticated.value = me != null
    }
}
