package tv.vhx.billing

import android.app.Activity
import android.content.Intent
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import stubs.billing.StubBillingStore
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient

/** The app store's billing: the prices of SKUs, purchases, and the receipt the site has not been told of yet. */
object BillingViewModel {

    fun products(skus: List<String>): Single<List<BillingProduct>> =
        Single.fromCallable { StubBillingStore.querySkuDetails(skus).map { BillingProduct(it.sku, it.price) } }
            .subscribeOn(Schedulers.io())

    /** Buys [product] in the store; the receipt is kept until the site associates it with an account. */
    fun purchase(product: BillingProduct): Single<ReceiptData> =
        Single.fromCallable { StubBillingStore.launchPurchase(product.sku) }
            .map { ReceiptData(it.sku, it.purchaseToken) }
            .doOnSuccess {
                VHXApplication.preferences.unsentReceiptData = it
                AnalyticsClient.setLastReceiptData(it)
            }

    /** Drops the kept receipt when the store no longer holds its purchase. */
    fun refreshUnsentReceiptData() {
        val receipt = VHXApplication.preferences.unsentReceiptData ?: return
        if (StubBillingStore.queryPurchases().none { it.purchaseToken == receipt.purchaseToken }) {
            VHXApplication.preferences.unsentReceiptData = null
        }
    }

    fun onResume(activity: Activity) = refreshUnsentReceiptData()

    /** The store answers in place, not through activity results. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) = Unit

    fun onDestroy() = Unit
}
