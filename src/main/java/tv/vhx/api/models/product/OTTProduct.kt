/*
 * Models a product that is parsed from JSON by the Gson names, stored as a Room row in the
 * "products" table, and passed through Parcels. Room flattens the nested Skus, thumbnails, Tier
 * and PreOrder objects into columns, each group under its own prefix. Skus, Tier and PreOrder each
 * write their fields to a Parcel in a fixed order, and their CREATOR reads them back in that same
 * order. The extension properties in ProductExtensions derive the product type, the rental days,
 * the store SKUs and the preorder details from these fields.
 */
package tv.vhx.api.models.product

import android.os.Parcel
import android.os.Parcelable
import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName
import com.valrebex.player.ott.models.Item
import java.util.Date
import tv.vhx.api.models.ThumbnailsImp

@Entity(tableName = "products")
open class OTTProduct : Item, Parcelable {

    @SerializedName("description")
    override var description: String? = null

    /**
     * Room primary key for the products table; it stays 0 until the JSON supplies an id.
     */
    @PrimaryKey
    @SerializedName("id")
    override var id = 0L

    @SerializedName("items_count")
    var itemsCount: Int = 0

    @SerializedName("page_url")
    override var pageUrl: String? = null

    /**
     * Held in seconds; rentalAccessPeriodInDays turns it into whole days.
     */
    @SerializedName("rental_access_period")
    var rentalAccessPeriodInSeconds: Long? = null

    @SerializedName("site_id")
    override var siteId: Long? = null

    /**
     * Each SKU becomes its own column with the "skus_" prefix, so one products row holds all four
     * store SKUs.
     */
    @Embedded(prefix = "skus_")
    @SerializedName("skus")
    var skus: Skus? = null

    data class Skus(
        @SerializedName("google_purchase")
        val googlePurchase: String? = null,
        @SerializedName("google_rental")
        val googleRental: String? = null,
        @SerializedName("amazon_purchase")
        val amazonPurchase: String? = null,
        @SerializedName("amazon_rental")
        val amazonRental: String? = null
    ) : Parcelable {
        override fun describeContents(): Int = 0

        /**
         * The write order must match the four readString calls in CREATOR, which fill the
         * constructor parameters in this same order.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(googlePurchase)
            parcel.writeString(googleRental)
            parcel.writeString(amazonPurchase)
            parcel.writeString(amazonRental)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Skus> = object : Parcelable.Creator<Skus> {
                override fun createFromParcel(parcel: Parcel) = Skus(
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString()
                )

                override fun newArray(size: Int) = arrayOfNulls<Skus>(size)
            }
        }
    }

    @Embedded(prefix = "thumbnails_")
    @SerializedName("thumbnails")
    override var thumbnails: ThumbnailsImp? = null

    /**
     * platformSkus does not use tier; the type extension reads tier.free first and then
     * tier.level.
     */
    @Embedded(prefix = "tier_")
    @SerializedName("tier")
    var tier: Tier? = null

    @SerializedName("title")
    override var title: String? = null

    @SerializedName("trailer_video_id")
    var trailerVideoId: Long? = null

    /**
     * Starts as the construction time and keeps it when the JSON has no created_at.
     */
    @SerializedName("created_at")
    override var createdAt: Date = Date()

    @SerializedName("updated_at")
    override var updatedAt: Date = Date()

    /**
     * Never null by default, so isPreorder can read enabled with no null check.
     */
    @Embedded(prefix = "preorder_")
    @SerializedName("preorder")
    var preOrder = PreOrder()

    override fun describeContents(): Int = 0

    // Only a marker is parcelled; the fields are not restored.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<OTTProduct> {
            override fun createFromParcel(parcel: Parcel): OTTProduct {
                // Consumes the one int that writeToParcel wrote, so the parcel position stays
                // aligned; the value itself is ignored.
                parcel.readInt()
                return OTTProduct()
            }

            override fun newArray(size: Int) = arrayOfNulls<OTTProduct>(size)
        }
    }

    data class Tier(
        @SerializedName("level")
        var level: Int? = null,
        @SerializedName("free")
        var free: Boolean? = null
    ) : Parcelable {
        override fun describeContents() = 0

        /**
         * Each nullable field is written as a flag (1 present, 0 null), and the value follows only
         * when it is present. For example, level 3 with free null writes 1, 3, 0.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            level?.let {
                dest.writeInt(1)
                dest.writeInt(it)
            } ?: dest.writeInt(0)
            free?.let {
                dest.writeInt(1)
                dest.writeInt(if (it) 1 else 0)
            } ?: dest.writeInt(0)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<Tier> {
                // Kotlin evaluates arguments left to right, so level's flag and value are read
                // before free's. Reading 1, 3, 0 gives Tier(3, null).
                override fun createFromParcel(parcel: Parcel) = Tier(
                    if (parcel.readInt() == 0) null else parcel.readInt(),
                    if (parcel.readInt() == 0) null else parcel.readInt() != 0
                )

                override fun newArray(size: Int): Array<Tier?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    data class PreOrder(
        @SerializedName("enabled")
        val enabled: Boolean = false,
        @SerializedName("release_date")
        val releaseDate: Date? = null
    ) : Parcelable {
        override fun describeContents() = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // enabled is stored as 1 or 0, and a null releaseDate is written through
            // writeSerializable as well.
            dest.writeInt(if (enabled) 1 else 0)
            dest.writeSerializable(releaseDate)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<PreOrder> {
                // A date written as null comes back as null through the Date? cast.
                override fun createFromParcel(parcel: Parcel) = PreOrder(
                    parcel.readInt() != 0,
                    parcel.readSerializable() as Date?
                )

                override fun newArray(size: Int) = arrayOfNulls<PreOrder>(size)
            }
        }
    }
}
