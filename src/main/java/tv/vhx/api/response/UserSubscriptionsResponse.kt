/*
 * Page of products mapped from "products" that can also derive the user's subscription status.
 * Only PurchasedProduct entries count. An active branded main product wins first. A free brand
 * then reports NeverSubscribed. After that, the first active paid product wins, then the first
 * inactive paid one.
 */
package tv.vhx.api.response

import com.google.gson.annotations.SerializedName
import tv.vhx.api.models.Pagination
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.product.purchased.PurchasedProduct
import tv.vhx.util.Branded

class UserSubscriptionsResponse(
    @SerializedName("products")
    override val items: List<OTTProduct>,
    pagination: Pagination,
) : ItemsPage<OTTProduct>(pagination) {

    @SuppressWarnings("NestedBlockDepth")
    fun getUserSubscriptionInfo(): UserSubscriptionInfo {
        val subscriptions = items.filterIsInstance<PurchasedProduct>()
        val mainSub = subscriptions.firstOrNull { it.id == Branded.productId }

        // Lazy, so filtering runs only when the earlier branches fail; a null tier counts as not
        // paid because null == false is false.
        val paidSubscriptions by lazy { subscriptions.filter { it.tier?.free == false } }
        val firstActiveSub by lazy { paidSubscriptions.firstOrNull { it.isActive() } }
        val firstInactiveSub by lazy { paidSubscriptions.firstOrNull { !it.isActive() } }

        return when {
            mainSub != null && mainSub.isActive() -> UserSubscriptionInfo(
                userStatus = UserStatus.SubscribedMainProduct,
                subscriptionSource = mainSub.purchaseInfo.source
            )
            // Checked before other products, so a free brand reports NeverSubscribed even when
            // other paid purchases exist.
            Branded.isFree -> UserSubscriptionInfo(
                userStatus = UserStatus.NeverSubscribed,
                subscriptionSource = null,
            )
            firstActiveSub != null -> UserSubscriptionInfo(
                userStatus = UserStatus.SubscribedOtherProduct,
                subscriptionSource = firstActiveSub?.purchaseInfo?.source
            )
            // Example: one paid product whose isActive() is false gives Unsubscribed with that
            // product's source.
            firstInactiveSub != null -> UserSubscriptionInfo(
                userStatus = UserStatus.Unsubscribed,
                subscriptionSource = firstInactiveSub?.purchaseInfo?.source
            )
            else -> UserSubscriptionInfo(
                userStatus = UserStatus.NeverSubscribed,
                subscriptionSource = null
            )
        }
    }
}
