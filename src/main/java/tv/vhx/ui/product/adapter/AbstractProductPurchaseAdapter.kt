/*
 * Base paging adapter for purchase-dialog sections, where each subclass turns user input in its
 * views into `Action` values and passes them to `actionHandler`. The view type for each position
 * comes from `getViewTypeFor`, which is given the section at that position, or null when no item
 * is loaded there.
 */
package tv.vhx.ui.product.adapter

import androidx.paging.PagingDataAdapter
import tv.vhx.billing.BillingProduct
import tv.vhx.ui.access.ProductAccessInfo
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.product.PurchaseDialogSection
import tv.vhx.ui.product.PurchaseDialogSectionDiffCallback
import tv.vhx.ui.product.adapter.viewholder.PurchaseSectionViewHolder

abstract class AbstractProductPurchaseAdapter() : PagingDataAdapter<PurchaseDialogSection, PurchaseSectionViewHolder>(PurchaseDialogSectionDiffCallback) {
    sealed class Action {
        /**
         * `productId` and `isPreOrder` are read once, when the action is built, while `inApp` is a
         * getter that returns the buy billing product for `Buy` and the rent billing product for
         * `Rent`.
         */
        sealed class PurchaseOptionPressed(val productAccessInfo: ProductAccessInfo) : Action() {
            val productId = productAccessInfo.product.id
            val inApp: BillingProduct?
                get() = when (this) {
                    is Buy -> productAccessInfo.buyInApp
                    is Rent -> productAccessInfo.rentInApp
                }
            val isPreOrder = productAccessInfo.product.preOrder.enabled

            class Buy(productAccessInfo: ProductAccessInfo) : PurchaseOptionPressed(productAccessInfo)
            class Rent(productAccessInfo: ProductAccessInfo) : PurchaseOptionPressed(productAccessInfo)
        }

        class ShowMoreOptions(
            val position: Int
        ) : Action()

        class OptionSelected(
            val itemContext: ItemContext<*>
        ) : Action()
    }

    abstract val actionHandler: (Action) -> Unit

    /**
     * `getItem` can return null for a position that is not loaded, so `getViewTypeFor` must accept
     * a null section.
     */
    override fun getItemViewType(position: Int): Int = getViewTypeFor(getItem(position))
    abstract fun getViewTypeFor(section: PurchaseDialogSection?): Int

    /**
     * Public access to the adapter's protected `getItem`, so the result may be null.
     */
    fun getItemAt(position: Int) = getItem(position)
}
