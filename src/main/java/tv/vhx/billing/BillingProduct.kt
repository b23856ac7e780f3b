/*
 * A store product carried between screens as a Parcelable, written and read as sku, then price.
 */
package tv.vhx.billing

import android.os.Parcel
import android.os.Parcelable

/** A product of the app store's billing, as the purchase screens offer it. */
data class BillingProduct(val sku: String, val price: String) : Parcelable {

    /**
     * Reads in the order writeToParcel writes; a null string throws.
     */
    constructor(source: Parcel) : this(source.readString()!!, source.readString()!!)

    override fun describeContents() = 0

    /**
     * The order must match the Parcel constructor.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(sku)
        dest.writeString(price)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<BillingProduct> {
            override fun createFromParcel(source: Parcel) = BillingProduct(source)

            override fun newArray(size: Int) = arrayOfNulls<BillingProduct>(size)
        }
    }
}
