/*
 * Lowercase payment terms with their analytics labels: yearly and monthly give "subscription" for
 * both properties, while purchase and rental give category "buy" and use their own name as
 * contentType, so rental gives "rental".
 */
package tv.vhx.api.analytics.models

enum class PaymentTerm {
    monthly,
    yearly,
    purchase,
    rental;

    val category: String
        get() = when (this) {
            yearly,
            monthly -> "subscription"
            purchase,
            rental -> "buy"
        }

    val contentType: String
        get() = when (this) {
            yearly,
            monthly -> "subscription"
            purchase,
            rental -> this.name
        }
}
