package tv.vhx.tvod

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import tv.vhx.R
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.billing.BillingViewModel
import tv.vhx.navigation.NavigationController
import tv.vhx.routing.GateFragmentFactory
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.product.ProductPurchaseViewModel
import tv.vhx.ui.product.adapter.AbstractProductPurchaseAdapter.Action
import tv.vhx.ui.product.adapter.ProductPurchaseAdapter
import tv.vhx.util.Branded

/** The phone's product screen: its title, description and buy/rent options; an option opens the purchase gate. */
class TvodDetailsFragment : Fragment(R.layout.fragment_gate) {

    private val productId: Long
        get() = requireArguments().getLong(PRODUCT_ID)

    private val purchaseViewModel: ProductPurchaseViewModel by viewModels {
        ProductPurchaseViewModel.Factory(Branded.siteId.toLong(), listOf(productId), BillingViewModel)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.gate_title).text = requireArguments().getString(TITLE)
        view.findViewById<TextView>(R.id.gate_message).text = requireArguments().getString(DESCRIPTION)
        val adapter = ProductPurchaseAdapter { action ->
            if (action is Action.PurchaseOptionPressed) {
                val target = GateFragmentFactory(Screen.NONE).createTvodGate(ItemContext(action.productAccessInfo.product))
                (activity as? NavigationController)?.navigateTo(target)
            }
        }
        view.findViewById<FrameLayout>(R.id.gate_step_container).addView(RecyclerView(view.context).also {
            it.layoutManager = LinearLayoutManager(view.context)
            it.adapter = adapter
        })
        viewLifecycleOwner.lifecycleScope.launch { purchaseViewModel.purchaseSectionsFlow.collectLatest(adapter::submitData) }
    }

    companion object {
        private const val PRODUCT_ID = "TvodDetailsFragment.ProductId"
        private const val TITLE = "TvodDetailsFragment.Title"
        private const val DESCRIPTION = "TvodDetailsFragment.Description"

        fun newInstance(product: OTTProduct) = TvodDetailsFragment().apply {
            arguments = bundleOf(PRODUCT_ID to product.id, TITLE to product.title, DESCRIPTION to product.description)
        }
    }
}
