/*
 * Holds one product's access state and its in-app buy and rent options, and derives from them an
 * availability flag and a button label, which also depends on any unsent receipt data in the app
 * preferences. The whole bundle is parcelable, so writeToParcel and the Parcel constructor must
 * stay in step: product, access flag, then for each billing option a 0/1 marker followed by its
 * body, then the error.
 */
package tv.vhx.ui.access

import android.os.Parcel
import android.os.Parcelable
import tv.vhx.VHXApplication
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.billing.BillingProduct

/**
 * Contains access information of a product, including the current user (registration) access state and the purchase options.
 *
 * @property product Current product.
 * @property hasAccess Whether the current user has direct access to the product.
 * @property buyInApp Product purchase option, if available.
 * @property rentInApp  Product rent option, if available.
 * @property loadError Product load error, if one occurs.
 */
data class ProductAccessInfo(
    val product: OTTProduct,
    val hasAccess: Boolean = false,
    val buyInApp: BillingProduct? = null,
    val rentInApp: BillingProduct? = null,
    val loadError: Throwable? = null
) : Parcelable {

    /**
     * True only when at least one option exists and no load error is set, so a rent-only product
     * that also has an error gives false.
     */
    val isAvailable: Boolean
        get() = (buyInApp != null || rentInApp != null) && loadError == null

    val label: String
        get() {
            // The first matching branch wins, so pending receipt data outranks a load error. With
            // both options set, the label shows no price; with only buy set, the buy text is
            // formatted with its price.
            return when {
                VHXApplication.preferences.unsentReceiptData?.isPending() == true -> VHXApplication.getString(tv.vhx.R.string.subscription_tvod_purchase_pending_button)
                VHXApplication.preferences.unsentReceiptData != null -> VHXApplication.getString(tv.vhx.R.string.subscription_resume_registration_button)
                loadError != null -> VHXApplication.getString(tv.vhx.R.string.product_load_error_button)
                buyInApp != null && rentInApp != null -> VHXApplication.getString(tv.vhx.R.string.product_buy_or_rent_text)
                buyInApp != null -> VHXApplication.res.getString(tv.vhx.R.string.product_buy_text, buyInApp.price)
                rentInApp != null -> VHXApplication.res.getString(tv.vhx.R.string.product_rent_text, rentInApp.price)
                else -> VHXApplication.getString(tv.vhx.R.string.product_buy_or_rent_text_tv)
            }
        }

    /**
     * Reads fields in exactly the order writeToParcel writes them, and a 0 marker means no billing
     * body follows. The !! throws if the product is read back as null.
     */
    constructor(source: Parcel) : this(
        source.readParcelable(ProductAccessInfo::class.java.classLoader)!!,
        source.readInt() != 0,
        if (source.readInt() == 0) null else BillingProduct.CREATOR.createFromParcel(source),
        if (source.readInt() == 0) null else BillingProduct.CREATOR.createFromParcel(source),
        source.readSerializable() as Throwable?
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeParcelable(product, flags)
        writeInt(if (hasAccess) 1 else 0)
        // A 0 marker with no body for a missing option keeps the reader from consuming bytes that
        // belong to the next field.
        if (buyInApp == null) writeInt(0) else {
            writeInt(1)
            buyInApp.writeToParcel(this, flags)
        }
        if (rentInApp == null) writeInt(0) else {
            writeInt(1)
            rentInApp.writeToParcel(this, flags)
        }
        // The error is written as a Serializable, and a null error is written and read back as
        // null.
        writeSerializable(loadError)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ProductAccessInfo> {
            override fun createFromParcel(source: Parcel) = ProductAccessInfo(source)

            override fun newArray(size: Int) = arrayOfNulls<ProductAccessInfo>(size)
        }
    }
}
