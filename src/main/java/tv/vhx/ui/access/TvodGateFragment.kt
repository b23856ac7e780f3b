/*
 * Offers the products behind an item's sorted purchase options, whose ids newInstance stores in
 * the arguments along with the analytics screen. On TV the gate's step container holds a TV
 * purchase fragment. Elsewhere it holds a RecyclerView whose paging adapter collects the view
 * model's purchase sections for as long as the view lives. Pressing a purchase option buys or
 * rents it through BillingViewModel, then shows the resume-purchase step or an error message.
 */
package tv.vhx.ui.access

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import tv.vhx.R
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.billing.BillingViewModel
import tv.vhx.navigation.NavigationController
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.sortedPurchaseOptions
import tv.vhx.ui.product.ProductPurchaseViewModel
import tv.vhx.ui.product.adapter.AbstractProductPurchaseAdapter.Action
import tv.vhx.ui.product.adapter.ProductPurchaseAdapter
import tv.vhx.ui.product.tv.TvPurchaseProductFragment
import tv.vhx.ui.subscription.stepviews.ResumePurchaseStepFragment
import tv.vhx.util.Branded
import tv.vhx.util.Device

/** Offers the products that unlock an item at their store prices; a paid purchase goes on to be associated with an account. */
class TvodGateFragment : GateFragment() {

    private val disposables = CompositeDisposable()

    /**
     * Created on first access, so the arguments must be set by then. The !! throws if they lack
     * the product ids, which newInstance always stores.
     */
    val purchaseViewModel: ProductPurchaseViewModel by viewModels {
        ProductPurchaseViewModel.Factory(Branded.siteId.toLong(), requireArguments().getLongArray(PRODUCT_IDS)!!.toList(), BillingViewModel)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        AnalyticsClient.sendScreenEvent(requireArguments().getSerializable(SCREEN) as Screen)
        if (Device.isTv()) {
            childFragmentManager.beginTransaction().replace(R.id.gate_step_container, TvPurchaseProductFragment()).commit()
        } else {
            val adapter = ProductPurchaseAdapter(::onAction)
            view.findViewById<FrameLayout>(R.id.gate_step_container).addView(RecyclerView(view.context).also {
                it.layoutManager = LinearLayoutManager(view.context)
                it.adapter = adapter
            })
            // collectLatest cancels a page submission still running when new sections arrive, and
            // the coroutine ends with the view's lifecycle.
            viewLifecycleOwner.lifecycleScope.launch { purchaseViewModel.purchaseSectionsFlow.collectLatest(adapter::submitData) }
        }
    }

    /** Buys or rents the pressed option in the store; another product offering the item opens its own purchase screen. */
    fun onAction(action: Action) {
        // Selecting another option opens a new gate for that item with the same screen. Control
        // then falls through to the next check, which returns because the action is not a purchase
        // press.
        if (action is Action.OptionSelected) {
            // a tag of its own, as the screen it is opened from stays in the back stack
            (activity as? NavigationController)?.navigateToFragment(newInstance(action.itemContext, requireArguments().getSerializable(SCREEN) as Screen))
        }
        if (action !is Action.PurchaseOptionPressed) return
        // A press whose option has no store product does nothing.
        val inApp = action.inApp ?: return
        // Logs the tapped product before the purchase starts, passing true for a Buy press and
        // false for any other press.
        AnalyticsClient.setLastTappedInApp(action.productId, action.productAccessInfo.product.title.orEmpty(), inApp,
            action is Action.PurchaseOptionPressed.Buy, action.isPreOrder)
        // A finished purchase shows the step that associates it with an account, and a failed one
        // shows the unpaid error.
        BillingViewModel.purchase(inApp)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ showStep(ResumePurchaseStepFragment()) }, { setMessage(R.string.subscription_store_unpaid_error) })
            .addTo(disposables)
    }

    override fun onDestroyView() {
        // Clearing first stops a purchase result that arrives after the view is gone from touching
        // it.
        disposables.clear()
        super.onDestroyView()
    }

    companion object {
        private const val PRODUCT_IDS = "TvodGateFragment.ProductIds"
        private const val SCREEN = "TvodGateFragment.Screen"

        /**
         * The purchase options are stored as a long array and read back as a list for the view
         * model factory.
         */
        fun newInstance(itemContext: ItemContext<*>, screen: Screen) = TvodGateFragment().apply {
            arguments = bundleOf(PRODUCT_IDS to itemContext.sortedPurchaseOptions.toLongArray(), SCREEN to screen)
        }
    }
}
