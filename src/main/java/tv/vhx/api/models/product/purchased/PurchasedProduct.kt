/*
 * Wraps a product with its purchase record and reports whether that purchase has expired or has
 * access equal to "active". A null access counts as inactive. Parceling carries only a single int
 * marker, so a recreated instance has a default purchase record and default product fields.
 */
package tv.vhx.api.models.product.purchased

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.product.PurchaseInfo

class PurchasedProduct() : OTTProduct(), Parcelable {

    // Purchase info
    @SerializedName("purchase_info")
    var purchaseInfo: PurchaseInfo = PurchaseInfo()

    // Purchase Expiration
    fun isPurchaseExpired(): Boolean = purchaseInfo.isExpired()

    fun isActive(): Boolean = purchaseInfo.access == "active"

    // region Parceling

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    companion object CREATOR : Parcelable.Creator<PurchasedProduct> {
        override fun createFromParcel(parcel: Parcel): PurchasedProduct {
            parcel.readInt()
            return PurchasedProduct()
        }

        override fun newArray(size: Int): Array<PurchasedProduct?> {
            return arrayOfNulls(size)
        }
    }

    // endregion Parceling
}
