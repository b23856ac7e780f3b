/*
 * Stores a product's purchase record as a Room row in the purchases table, keyed by product id,
 * and fills it from JSON through the Gson serialized names. It also passes the record between
 * Android components as a Parcelable. The purchase type is kept as its lowercase value in the
 * database and in JSON, through the nested converter and the serialized names. In a parcel,
 * though, it travels under its enum constant name. writeToParcel and createFromParcel must handle
 * the fields in the same order: product id, expiry, a presence flag with the type name, purchase
 * time, access, source.
 */
package tv.vhx.api.models.product

import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverter
import androidx.room.TypeConverters

import com.google.gson.annotations.SerializedName

import java.util.Date

@Entity(tableName = "purchases")
@TypeConverters(PurchaseInfo.PurchaseType.Converter::class)
data class PurchaseInfo(
        @PrimaryKey
        @SerializedName("entity_id")
        var productId: Long = 0,

        @SerializedName("expires_at")
        var expiresAt: Date? = null,

        @SerializedName("purchase_type")
        var purchaseType: PurchaseType? = null,

        @SerializedName("purchased_at")
        var purchasedAt: Date? = null,

        @SerializedName("access")
        var access: String? = null,

        @SerializedName("subscription_source")
        var source: String? = null
) : Parcelable {

    /**
     * Indicates whether the purchase is expired or not.
     *
     * @return true if the purchase is expired or false if not, if the purchase does not expire at it will always return false
     */
    fun isExpired(): Boolean {
        // Elvis binds tighter than <, so a null expiry gives 0 < 0, which is false. An expiry one
        // second before now compares as -1 and counts as expired.
        return expiresAt?.compareTo(Date()) ?: 0 < 0
    }

    enum class PurchaseType(val value: String) {
        @SerializedName("purchase") PURCHASE("purchase"),
        @SerializedName("rental") RENTAL("rental"),
        @SerializedName("subscription") SUBSCRIPTION("subscription"),
        @SerializedName("registration") REGISTRATION("registration");

        override fun toString(): String {
            return value
        }

        class Converter {

            @TypeConverter
            fun fromString(string: String?): PurchaseType? {
                // Matches the stored lowercase value; a null or unknown string yields null instead
                // of throwing.
                return values().find { it.value == string }
            }

            @TypeConverter
            fun toString(purchaseType: PurchaseType?): String? {
                return purchaseType?.value
            }
        }

        companion object {
            /**
             * Same lookup as the converter, but it takes a non-null value.
             */
            fun find(purchaseTypeValue: String): PurchaseType? = values().find { it.value == purchaseTypeValue }
        }
    }

    // region Parcelable Interface

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.apply {
            writeLong(this@PurchaseInfo.productId)
            writeSerializable(this@PurchaseInfo.expiresAt)
            // Writes 1 and then the constant name, or writes only 0, so the reader knows whether a
            // string follows.
            this@PurchaseInfo.purchaseType?.let {
                writeInt(1)
                writeString(it.name)
            } ?: run {
                writeInt(0)
            }
            writeSerializable(this@PurchaseInfo.purchasedAt)
            writeString(this@PurchaseInfo.access)
            writeString(this@PurchaseInfo.source)
        }
    }

    companion object CREATOR : Parcelable.Creator<PurchaseInfo> {
        override fun createFromParcel(parcel: Parcel): PurchaseInfo {
            val productId = parcel.readLong()
            // Date is Serializable, so the nullable value written by writeSerializable comes back
            // through a cast.
            val expiresAt = parcel.readSerializable() as Date?
            val hasPurchaseType = parcel.readInt() != 0
            val purchaseType = if (hasPurchaseType) {
                val purchaseTypeRep = parcel.readString()!!
                // valueOf takes the constant name, such as PURCHASE, not the lowercase value; an
                // unknown name throws.
                PurchaseType.valueOf(purchaseTypeRep)
            } else {
                null
            }
            val purchasedAt = parcel.readSerializable() as Date?
            val access = parcel.readString()
            val source = parcel.readString()
            return PurchaseInfo(productId, expiresAt, purchaseType, purchasedAt, access, source)
        }

        override fun newArray(size: Int): Array<PurchaseInfo?> {
            return arrayOfNulls(size)
        }
    }

    // endregion Parcelable Interface
}
