/*
 * TV variant that keeps the paging adapter as its data source and copies its loaded sections into
 * two Leanback `ObjectAdapter`s. After each page update, both adapters rebuild from a fresh
 * `collectItems` snapshot and notify their presenters. The first three sections go to the details
 * adapter and the rest go to the more-options adapter. Both presenter selectors receive
 * `actionHandler` through `onItemAction`.
 */
package tv.vhx.ui.product.adapter

import androidx.leanback.widget.ObjectAdapter
import tv.vhx.ui.product.PurchaseDialogSection
import tv.vhx.ui.product.adapter.AbstractProductPurchaseAdapter.Action
import tv.vhx.ui.product.tv.presenters.TvPurchaseSectionPresenterSelector

class TvProductPurchaseAdapter(
    actionHandler: (Action) -> Unit
) : ProductPurchaseAdapter(actionHandler), BridgeAdapter {
    /**
     * Passing `this` here works because each adapter's init reads `onItemAction`, which returns
     * `actionHandler`, and the superclass constructor has already set it.
     */
    val purchaseDetailsAdapter = PurchaseDetailsAdapter(this)
    val moreOptionsObjectAdapter = MoreOptionsObjectAdapter(this)

    init {
        addOnPagesUpdatedListener {
            purchaseDetailsAdapter.onItemsUpdated()
            moreOptionsObjectAdapter.onItemsUpdated()
        }
    }

    /**
     * Positions with null (unloaded) items are skipped, so the snapshot's indices can differ from
     * adapter positions.
     */
    override fun collectItems(): List<PurchaseDialogSection> = mutableListOf<PurchaseDialogSection>().apply {
        for (i in 0 until itemCount) {
            getItem(i)?.let { add(it) }
        }
    }

    override val onItemAction: (Action) -> Unit
        get() = actionHandler

    abstract class ObjectBridgeAdapter(
        private val bridgeAdapter: BridgeAdapter,
    ) : ObjectAdapter() {
        var items: List<PurchaseDialogSection> = listOf()

        init {
            presenterSelector = TvPurchaseSectionPresenterSelector(bridgeAdapter.onItemAction)
        }

        override fun get(position: Int): Any? = items.getOrNull(position)

        override fun size(): Int = items.size

        abstract fun getItems(items: List<PurchaseDialogSection>): List<PurchaseDialogSection>

        /**
         * `items` is replaced before `notifyChanged`, so the presenters read the new list.
         */
        fun onItemsUpdated() {
            items = getItems(items = bridgeAdapter.collectItems())
            notifyChanged()
        }
    }

    class MoreOptionsObjectAdapter(
        bridgeAdapter: BridgeAdapter,
    ) : ObjectBridgeAdapter(bridgeAdapter) {
        override fun getItems(items: List<PurchaseDialogSection>): List<PurchaseDialogSection> {
            // With 5 sections the result holds indices 3 and 4, while with 3 or fewer sections it
            // is empty.
            val startIndex = 3
            return if (startIndex < items.size) {
                items.subList(startIndex, items.size)
            } else {
                emptyList()
            }
        }
    }

    class PurchaseDetailsAdapter(
        bridgeAdapter: BridgeAdapter,
    ) : ObjectBridgeAdapter(bridgeAdapter) {
        override fun getItems(items: List<PurchaseDialogSection>): List<PurchaseDialogSection> {
            // With 2 sections both are returned, and with 5 sections indices 0 to 2 are returned,
            // so this and the more-options adapter split the list without overlap.
            val endIndex = 3.coerceAtMost(items.size)
            return items.subList(0, endIndex)
        }

        /**
         * Updates the 'more options' button state
         * by replacing it in a copy of [items]
         */
        fun changeMoreOptionsButtonState(state: PurchaseDialogSection.MoreOptionsHeader.State) {
            // Only this adapter's own first three sections are searched, so if no header is among
            // them nothing changes and no notification is sent.
            val index = items.indexOfFirst { it is PurchaseDialogSection.MoreOptionsHeader }
            if (index >= 0) {
                val moreOptionsButton = PurchaseDialogSection.MoreOptionsHeader(state)
                val mutableItems = items.toMutableList()
                mutableItems[index] = moreOptionsButton
                items = mutableItems
                notifyItemRangeChanged(index, 1)
            }
        }
    }
}
