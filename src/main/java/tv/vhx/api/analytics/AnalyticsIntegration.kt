package tv.vhx.api.analytics

import tv.vhx.api.analytics.models.AnalyticsEvent
import tv.vhx.billing.BillingProduct
import tv.vhx.billing.ReceiptData
import tv.vhx.util.SiteConfiguration

/** An analytics destination that [AnalyticsClient] reports to; [T] is the kind of client it drives. */
abstract class AnalyticsIntegration<T> {

    /** How a purchase was made, as the purchase events report it. */
    enum class PurchaseContext(val value: String) {
        Buy("buy"),
        Reactivation("reactivation"),
        Rent("rent"),
        Subscription("subscription")
    }

    open fun initialize() = Unit

    open fun updateSettings(siteConfiguration: SiteConfiguration) = Unit

    open fun identify(userId: String, ssoId: String?, userEmail: String?, fullName: String?) = Unit

    open fun reset() = Unit

    abstract fun trackEvent(analyticsEvent: AnalyticsEvent)

    open fun registerPushToken(token: String) = Unit

    open fun setLastTappedSubscription(subscription: BillingProduct?, neverSubscribed: Boolean) = Unit

    open fun setLastTappedInApp(inAppProduct: BillingProduct?, tvodTitle: String, isPurchase: Boolean, isPreOrder: Boolean) = Unit

    open fun setLastReceiptData(receiptData: ReceiptData) = Unit
}
