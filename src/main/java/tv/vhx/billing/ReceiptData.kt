package tv.vhx.billing

import com.google.gson.annotations.SerializedName

/** The app store's receipt of a purchase, sent to the site to grant access. */
data class ReceiptData(
    @SerializedName("sku") val sku: String,
    @SerializedName("purchase_token") val purchaseToken: String,
    @SerializedName("pending") val pending: Boolean = false
) {
    fun isPending() = pending
}
