package tv.vhx.ui.product

import tv.vhx.ui.access.ProductAccessInfo

/** A section of the purchase screen: the product's header and buy/rent options, then the other products offering the item. */
sealed class PurchaseDialogSection {
    class ItemHeader(val productAccessInfo: ProductAccessInfo) : PurchaseDialogSection()
    class PurchaseDetails(val productAccessInfo: ProductAccessInfo) : PurchaseDialogSection()
    class ProductOption(val productAccessInfo: ProductAccessInfo) : PurchaseDialogSection()

    class MoreOptionsHeader(val state: State) : PurchaseDialogSection() {
        enum class State { COLLAPSED, EXPANDED }
    }
}
