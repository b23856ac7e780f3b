/*
 * Reduces a PurchaseContext to an analytics product type: Rent and Buy become "transactional", and
 * Reactivation and Subscription become "subscription".
 */
package tv.vhx.api.analytics.bigpicture

import tv.vhx.api.analytics.AnalyticsIntegration.PurchaseContext

internal enum class VxProductType(val value: String) {
    Subscription("subscription"),
    Transactional("transactional");

    companion object {
        fun from(purchaseContext: PurchaseContext): VxProductType = when (purchaseContext) {
            PurchaseContext.Rent,
            PurchaseContext.Buy -> Transactional
            PurchaseContext.Reactivation,
            PurchaseContext.Subscription -> Subscription
        }
    }
}
