/*
 * Carries one purchase-flow step as an analytics event. It holds the step Type together with the
 * price, currency code, product SKU and title, plus the PaymentTerm that supplies the subscription
 * or buy labels.
 */
package tv.vhx.api.analytics.models

internal data class PurchaseFlowAnalyticsEvent(val type: Type,
                                               val price: Double,
                                               val currencyCode: String,
                                               val productSku: String,
                                               val productTitle: String,
                                               val term: PaymentTerm) : BasicAnalyticsEvent() {

    enum class Type {
        ADD_TO_CART,
        BEGIN_CHECKOUT,
        SUBSCRIBE,
        PURCHASE
    }
}
