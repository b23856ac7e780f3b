package tv.vhx.api.analytics.bigpicture

/** Payment errors of the BigPicture "Transaction Completed" event. */
enum class VxPaymentError(val value: String)
