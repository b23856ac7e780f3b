package tv.vhx.api.models.subscription

import com.google.gson.annotations.SerializedName
import tv.vhx.api.models.JSONModel
import tv.vhx.billing.ReceiptData

/** A store receipt sent to find the customer who bought [productId]. */
data class ReceiptAssociationBody(
    @SerializedName("product_id") val productId: Long,
    @SerializedName("receipt") val receiptData: ReceiptData,
    @SerializedName("email") val email: String?,
    @SerializedName("customer_id") val customerId: String?
) : JSONModel()
