// Stand-in for the app store's billing (Google Play Billing cannot be had here): it lists the prices of the demo
// catalog's SKUs and answers every purchase as unpaid. Only a test's own call to setPurchase records a purchase.
package stubs.billing

object StubBillingStore {
    class SkuDetails(val sku: String, val price: String)
    class Purchase(val sku: String, val purchaseToken: String)
    class UnpaidException(sku: String) : Exception("The store did not charge $sku")

    private val prices = mapOf("demo_plus_monthly" to "$4.99", "long_road_buy" to "$9.99", "long_road_rent" to "$3.99")
    private val purchases = mutableListOf<Purchase>()

    fun querySkuDetails(skus: List<String>): List<SkuDetails> = skus.mapNotNull { sku -> prices[sku]?.let { SkuDetails(sku, it) } }

    fun queryPurchases(): List<Purchase> = purchases.toList()

    fun launchPurchase(sku: String): Purchase = purchases.firstOrNull { it.sku == sku } ?: throw UnpaidException(sku)

    fun setPurchase(sku: String, purchaseToken: String) {
        purchases += Purchase(sku, purchaseToken)
    }
}
