package tv.vhx.ui.product.adapter

import tv.vhx.ui.product.PurchaseDialogSection

/** Hands the sections loaded by a paging adapter, and its action handler, to the leanback adapters of the TV screen. */
interface BridgeAdapter {
    fun collectItems(): List<PurchaseDialogSection>

    val onItemAction: (AbstractProductPurchaseAdapter.Action) -> Unit
}
