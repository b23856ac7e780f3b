/*
 * Fetches the site's page of subscription products through the brand's shared site API client.
 */
package tv.vhx.interactors.subscription

import io.reactivex.Single
import tv.vhx.api.response.ProductsPage
import tv.vhx.interactors.brand.BrandInteractor

/** The site's subscription tiers. */
object SubscriptionTierInteractor {
    fun getAllSubscriptionTiers(): Single<ProductsPage> = BrandInteractor.siteApiClient.subscriptions()
}
