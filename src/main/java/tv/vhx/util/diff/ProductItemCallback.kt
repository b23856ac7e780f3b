/*
 * Compares store products for list diffing by the base check, then SKUs, tier, rental period and
 * purchase state.
 */
package tv.vhx.util.diff

import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.product.purchased.PurchasedProduct

object ProductItemCallback : GenericItemCallback<OTTProduct>() {

    override fun areContentsTheSame(oldItem: OTTProduct, newItem: OTTProduct): Boolean {
        // The `is` checks bind before `==`, so a product that turns from unpurchased to purchased
        // always counts as changed.
        return super.areContentsTheSame(oldItem, newItem) &&
                oldItem.skus == newItem.skus &&
                oldItem.tier == newItem.tier &&
                oldItem.rentalAccessPeriodInSeconds == newItem.rentalAccessPeriodInSeconds &&
                oldItem is PurchasedProduct ==
                newItem is PurchasedProduct &&
                // Both purchased: purchase info must match; neither purchased: both sides are null
                ((oldItem as? PurchasedProduct)?.purchaseInfo ==
                        (newItem as? PurchasedProduct)?.purchaseInfo)
    }
}
