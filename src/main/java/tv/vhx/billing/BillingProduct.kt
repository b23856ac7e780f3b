package tv.vhx.billing

/** A product of the app store's billing, as the purchase screens offer it. */
class BillingProduct
