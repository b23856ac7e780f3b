/*
 * Builds a product page in the gate layout: the title and description come from the arguments, and
 * one list joins the product's purchase options with the items it contains. Purchase options come
 * from a ProductPurchaseViewModel for this product alone and open the TVOD gate when pressed; a
 * selected item goes to the destination the item router picks for it. Both lists load in
 * coroutines tied to the view's lifecycle, and the item pager starts only after the product
 * request finishes.
 */
package tv.vhx.tvod

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.map
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.await
import tv.vhx.R
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.billing.BillingViewModel
import tv.vhx.collection.viewholders.VHXListItemHolder
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.lists.Listable
import tv.vhx.navigation.NavigationController
import tv.vhx.routing.GateFragmentFactory
import tv.vhx.routing.ItemRouter
import tv.vhx.search.SearchResultsAdapter
import tv.vhx.tv.home.explore.data.ProductItemsPagingSource
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.product.ProductPurchaseViewModel
import tv.vhx.ui.product.adapter.AbstractProductPurchaseAdapter.Action
import tv.vhx.ui.product.adapter.ProductPurchaseAdapter
import tv.vhx.util.Branded

/** The phone's product screen: its title, description, buy/rent options and the items it includes; an option opens the purchase gate. */
class TvodDetailsFragment : Fragment(R.layout.fragment_gate) {

    /**
     * Read from the arguments on each use; a fragment made without newInstance throws at first
     * use.
     */
    private val productId: Long
        get() = requireArguments().getLong(PRODUCT_ID)

    private val purchaseViewModel: ProductPurchaseViewModel by viewModels {
        // The factory gets a single product id, so only this product's options are listed.
        ProductPurchaseViewModel.Factory(Branded.siteId.toLong(), listOf(productId), BillingViewModel)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.gate_title).text = requireArguments().getString(TITLE)
        view.findViewById<TextView>(R.id.gate_message).text = requireArguments().getString(DESCRIPTION)
        // Any other adapter action is ignored.
        val adapter = ProductPurchaseAdapter { action ->
            if (action is Action.PurchaseOptionPressed) {
                val target = GateFragmentFactory(Screen.NONE).createTvodGate(ItemContext(action.productAccessInfo.product))
                (activity as? NavigationController)?.navigateTo(target)
            }
        }
        // Only Selected actions navigate, routed with Screen.NONE.
        val itemsAdapter = SearchResultsAdapter({ action ->
            if (action is VHXListItemHolder.ListItemAction.Selected) {
                (activity as? NavigationController)?.navigateTo(ItemRouter(Screen.NONE).getTargetFor(action.itemContext))
            }
        })
        view.findViewById<FrameLayout>(R.id.gate_step_container).addView(RecyclerView(view.context).also {
            it.layoutManager = LinearLayoutManager(view.context)
            // ConcatAdapter stacks the options above the items in one scrolling list.
            it.adapter = ConcatAdapter(adapter, itemsAdapter)
        })
        // collectLatest drops an unfinished submit when new paging data arrives.
        viewLifecycleOwner.lifecycleScope.launch { purchaseViewModel.purchaseSectionsFlow.collectLatest(adapter::submitData) }
        viewLifecycleOwner.lifecycleScope.launch {
            // the product's items are stored under the product, so the product is stored first
            runCatching { BrandInteractor.siteApiClient.product(productId).get().subscribeOn(Schedulers.io()).await() }
            Pager(PagingConfig(PAGE_SIZE)) { ProductItemsPagingSource(productId) }.flow
                .collectLatest { page -> itemsAdapter.submitData(page.map<_, Listable> { Listable.Item(it) }) }
        }
    }

    companion object {
        private const val PRODUCT_ID = "TvodDetailsFragment.ProductId"
        private const val TITLE = "TvodDetailsFragment.Title"
        private const val DESCRIPTION = "TvodDetailsFragment.Description"
        private const val PAGE_SIZE = 50

        /**
         * Only id, title and description are stored, so the fragment can be rebuilt from its
         * arguments after recreation.
         */
        fun newInstance(product: OTTProduct) = TvodDetailsFragment().apply {
            arguments = bundleOf(PRODUCT_ID to product.id, TITLE to product.title, DESCRIPTION to product.description)
        }
    }
}
