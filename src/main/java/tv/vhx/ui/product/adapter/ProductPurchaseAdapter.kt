/*
 * Phone adapter in which each view type is a layout resource id. `onCreateViewHolder` inflates
 * that layout and wraps it in a holder whose callback turns a tap into the matching `Action` for
 * `actionHandler`. `onBindViewHolder` then fills the holder with data chosen by the section's
 * type.
 */
package tv.vhx.ui.product.adapter

import android.view.ViewGroup
import tv.vhx.R
import tv.vhx.extension.inflate
import tv.vhx.ui.product.PurchaseDialogSection
import tv.vhx.ui.product.adapter.AbstractProductPurchaseAdapter.Action
import tv.vhx.ui.product.adapter.viewholder.PurchaseSectionViewHolder
import tv.vhx.ui.product.adapter.viewholder.PurchaseSectionViewHolder.ItemViewHolder
import tv.vhx.ui.product.adapter.viewholder.PurchaseSectionViewHolder.MoreOptionsViewHolder
import tv.vhx.ui.product.adapter.viewholder.PurchaseSectionViewHolder.PurchaseDetailsViewHolder
import tv.vhx.ui.product.adapter.viewholder.PurchaseType

open class ProductPurchaseAdapter(
    override val actionHandler: (Action) -> Unit
) : AbstractProductPurchaseAdapter() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PurchaseSectionViewHolder {
        // The view type is itself the layout id from `getViewTypeFor`, so it can be inflated
        // directly.
        val view = parent.inflate(viewType)

        return when (viewType) {
            R.layout.phone_collection_item_layout -> ItemViewHolder(view) {
                actionHandler(Action.OptionSelected(it))
            }
            // The holder reports which purchase type was tapped, and the `when` turns it into a
            // `Buy` or `Rent` action that carries the same product info.
            R.layout.purchase_details_view -> PurchaseDetailsViewHolder(view) { actionType, productInfo ->
                when (actionType) {
                    PurchaseType.BUY -> actionHandler(Action.PurchaseOptionPressed.Buy(productInfo))
                    PurchaseType.RENT -> actionHandler(Action.PurchaseOptionPressed.Rent(productInfo))
                }
            }
            else -> MoreOptionsViewHolder(view) {
                actionHandler(Action.ShowMoreOptions(it))
            }
        }
    }

    override fun onBindViewHolder(holder: PurchaseSectionViewHolder, position: Int) {
        // The safe casts mean that a holder of the wrong class is left unbound rather than
        // crashing. A null item, meaning one not yet loaded, also falls to the empty branch.
        // `ItemHeader` and `ProductOption` share `ItemViewHolder` and differ only in the `true`
        // passed for the header.
        when (val item = getItem(position)) {
            is PurchaseDialogSection.PurchaseDetails -> (holder as? PurchaseDetailsViewHolder)?.bind(item.productAccessInfo)
            is PurchaseDialogSection.MoreOptionsHeader -> (holder as? MoreOptionsViewHolder)?.bind(position)
            is PurchaseDialogSection.ItemHeader -> (holder as? ItemViewHolder)?.bind(item.productAccessInfo, true)
            is PurchaseDialogSection.ProductOption -> (holder as? ItemViewHolder)?.bind(item.productAccessInfo)
            else -> { }
        }
    }

    /**
     * Null sections, `ItemHeader` and `ProductOption` all map to the collection item layout, which
     * is why they share `ItemViewHolder`.
     */
    override fun getViewTypeFor(section: PurchaseDialogSection?) = when (section) {
        is PurchaseDialogSection.PurchaseDetails -> R.layout.purchase_details_view
        is PurchaseDialogSection.MoreOptionsHeader -> R.layout.purchase_more_options_button
        else -> R.layout.phone_collection_item_layout
    }
}
