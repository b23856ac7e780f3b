/*
 * Shows a TvodGateFragment's purchase sections as leanback rows. The first row holds the product's
 * details and buttons, and a second row with the other products is added or removed as the
 * more-options button toggles. Sections come from the gate's purchase view model flow and go into
 * the purchase adapter, and every action is handed back to the gate.
 */
package tv.vhx.ui.product.tv

import android.os.Bundle
import android.view.KeyEvent
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import tv.vhx.ui.access.TvodGateFragment
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.product.PurchaseDialogSection.MoreOptionsHeader
import tv.vhx.ui.product.PurchaseDialogSection.ProductOption
import tv.vhx.ui.product.adapter.AbstractProductPurchaseAdapter.Action
import tv.vhx.ui.product.adapter.TvProductPurchaseAdapter

/** The TV purchase screen of a [TvodGateFragment]: the product with its buy/rent buttons, then on demand the other products. */
class TvPurchaseProductFragment : RowsSupportFragment() {

    /**
     * Read at each use, and it fails unless the parent fragment is a TvodGateFragment.
     */
    private val gate: TvodGateFragment
        get() = requireParentFragment() as TvodGateFragment

    /**
     * Lazy, so it is built on first use in onCreate, and its callback looks up the gate on each
     * action.
     */
    private val purchaseAdapter by lazy { TvProductPurchaseAdapter { gate.onAction(it) } }
    private val rows = ArrayObjectAdapter(ListRowPresenter())
    private var expanded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        rows.add(ListRow(purchaseAdapter.purchaseDetailsAdapter))
        adapter = rows
        // the row's click listener replaces the presenters' own, so a product option is opened here
        setOnItemViewClickedListener { _, item, _, _ ->
            when (item) {
                is MoreOptionsHeader -> setExpanded(!expanded)
                is ProductOption -> gate.onAction(Action.OptionSelected(ItemContext(item.productAccessInfo.product)))
            }
        }
        // collectLatest drops an unfinished submit when newer paging data arrives.
        lifecycleScope.launch { gate.purchaseViewModel.purchaseSectionsFlow.collectLatest(purchaseAdapter::submitData) }
    }

    private fun setExpanded(value: Boolean) {
        expanded = value
        purchaseAdapter.purchaseDetailsAdapter.changeMoreOptionsButtonState(if (value) MoreOptionsHeader.State.EXPANDED else MoreOptionsHeader.State.COLLAPSED)
        // Row 1 is the only row added after creation, so removing index 1 takes away the
        // other-products row.
        if (value) rows.add(ListRow(purchaseAdapter.moreOptionsObjectAdapter)) else rows.removeItems(1, 1)
    }

    /** Back folds the other products away before it leaves the screen. */
    fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode != KeyEvent.KEYCODE_BACK || !expanded) return false
        setExpanded(false)
        return true
    }
}
