/*
 * Maps an access denial to the gate the viewer is sent to. Only a purchase denial needs a products
 * request.
 */
package tv.vhx.controllers.access

import io.reactivex.Single
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.sortedPurchaseOptions

/** The gate a viewer denied access goes through: an account, a subscription, or buying the item. */
sealed class GateAction {
    object Authenticate : GateAction()
    object Subscribe : GateAction()
    class Purchase(val itemContext: ItemContext<*>) : GateAction()
    object HowToWatch : GateAction()

    /** Picks the gate from the products that unlock the denied item. */
    class Factory(private val siteApiClient: VimeoOTTApiClient.SiteApiClient) {
        fun from(accessDenied: AccessResult.AccessDenied): Single<GateAction> = when (accessDenied) {
            AccessResult.AccessDenied.RequiresRegistration -> Single.just(Authenticate)
            AccessResult.AccessDenied.NotAllowed -> Single.just(HowToWatch)
            is AccessResult.AccessDenied.RequiresPurchase -> {
                // Ids are tried in sorted order, and the first one found in the response wins. For
                // example, ids [7, 3] with only product 3 returned picks 3.
                val ids = accessDenied.itemContext.sortedPurchaseOptions
                siteApiClient.products(ids).map { page ->
                    val product = ids.firstNotNullOfOrNull { id -> page.items.firstOrNull { it.id == id } }
                    when {
                        // No matching product leads to HowToWatch. A free tier needs only an
                        // account, another tier needs a subscription, and no tier means a one-off
                        // purchase.
                        product == null -> HowToWatch
                        product.tier?.free == true -> Authenticate
                        product.tier != null -> Subscribe
                        else -> Purchase(accessDenied.itemContext)
                    }
                }
            }
        }
    }
}
