/*
 * Fetches the site's subscriptions, looks up their Google Play products in the store, and adds one
 * subscribe button per product showing its price. A button starts the store purchase: success
 * shows the step that resumes the purchase, and failure sets an error message. All subscriptions
 * share one CompositeDisposable, which is cleared with the view.
 */
package tv.vhx.ui.access

import android.os.Bundle
import android.view.View
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import tv.vhx.R
import tv.vhx.billing.BillingProduct
import tv.vhx.billing.BillingViewModel
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.ui.subscription.stepviews.ResumePurchaseStepFragment

/** Offers the site's subscription at its store price; a paid purchase goes on to be associated with the account. */
class SubscriptionGateFragment : GateFragment() {

    private val disposables = CompositeDisposable()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Subscriptions without a Google Play id are dropped before the store lookup. If either
        // call fails, the no-connection message shows instead of buttons.
        BrandInteractor.siteApiClient.subscriptions()
            .flatMap { page -> BillingViewModel.products(page.items.mapNotNull { it.skus?.googlePurchase }) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ products ->
                products.forEach { product ->
                    addAction("${getString(R.string.subscription_subscribe_button)} ${product.price}") { subscribe(product) }
                }
            }, { setMessage(R.string.general_no_connection_error) })
            .addTo(disposables)
    }

    private fun subscribe(product: BillingProduct) {
        BillingViewModel.purchase(product)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ showStep(ResumePurchaseStepFragment()) }, { setMessage(R.string.subscription_store_unpaid_error) })
            .addTo(disposables)
    }

    override fun onDestroyView() {
        // Clearing before the view goes keeps a late result from reaching setMessage or showStep,
        // which need a live view and child fragment manager.
        disposables.clear()
        super.onDestroyView()
    }
}
