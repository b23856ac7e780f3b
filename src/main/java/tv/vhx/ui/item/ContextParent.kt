/*
 * Models the parent context of an item: a product, one of several collection kinds, a live event,
 * or the resume-watching row. These form a sealed hierarchy in which each node can chain to its
 * own parent. Instances come from the companion's factories, built either from a type string or
 * from an API item model. Each concrete class writes itself into a Parcel and has its own CREATOR,
 * and the parent chain is written recursively through writeParcelable. The mutable itemIndex and
 * itemsTotal hold the item's position within the parent and are stamped after construction by
 * copy(index, total).
 */
package tv.vhx.ui.item

import android.os.Parcel
import android.os.Parcelable

import com.valrebex.player.ott.models.Item

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.api.models.live.LiveEventVideo
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.product.isPreorder

/**
 * Abstract class to model a parent - ie: Product, Collection - of an item/context.
 * Every subclass implements [Parcelable] with its own CREATOR.
 */
sealed class ContextParent(
    open val id: Long,
    open val name: String?,
    open val type: String,
    open val parent: ContextParent? = null,
) : Parcelable {

    /**
     * Position and count of the current item within this parent. Both start null and sit outside
     * every data-class constructor, so data-class equals, hashCode and the generated copy() ignore
     * them.
     */
    var itemIndex: Int? = null
    var itemsTotal: Int? = null

    /**
     * Builds a new parent with the same constructor values, then stamps index and total on it.
     * Product and Category use their data-class copy, which keeps isPreorder and featured; going
     * through from() would reset both to false. Every other subclass is rebuilt from id, name,
     * type and parent, and a RESUME type gives back the Resume object itself. The ?.apply step
     * skips stamping and the method returns null if from() returns null.
     */
    fun copy(index: Int?, total: Int?): ContextParent? {
        return when (this) {
            is Product -> this.copy()
            is Collection.Category -> this.copy()
            else -> from(id, name, type, parent)
        }?.apply {
            itemIndex = index
            itemsTotal = total
        }
    }

    /**
     * Product parent. isPreorder is set only by the Item-based factory from an OTTProduct, because
     * the type-string factory leaves it at its default of false.
     */
    data class Product(
        override val id: Long,
        override val name: String? = null,
        val isPreorder: Boolean = false,
        override val parent: ContextParent? = null
    ) : ContextParent(id, name, PRODUCT, parent) {
        /**
         * The write order must match createFromParcel exactly: id, name, the preorder flag as 1 or
         * 0, then the nested parent, which writeParcelable serialises through that parent's own
         * writeToParcel.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
            writeLong(id)
            writeString(name)
            writeInt(if (isPreorder) 1 else 0)
            writeParcelable(parent, flags)
        }

        /**
         * Zero because only plain values and nested parcelables are written, with no file
         * descriptors.
         */
        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<Product> {
            /**
             * Reads the fields back in the order they were written; any nonzero int means
             * preorder. The class loader lets readParcelable resolve whichever ContextParent
             * subclass the parent was.
             */
            override fun createFromParcel(parcel: Parcel) = Product(
                parcel.readLong(),
                parcel.readString(),
                parcel.readInt() != 0,
                parcel.readParcelable(Product::class.java.classLoader)
            )

            override fun newArray(size: Int): Array<Product?> = arrayOfNulls(size)
        }
    }

    /**
     * Groups the collection-style parents. Here type is a constructor parameter, so each subclass,
     * Resume included, passes its own type string.
     */
    sealed class Collection(
        override val id: Long,
        override val name: String?,
        override val type: String,
        override val parent: ContextParent? = null
    ) : ContextParent(id, name, type, parent) {
        data class Series(
            override val id: Long,
            override val name: String?,
            override val parent: ContextParent? = null,
        ) : Collection(id, name, SERIES, parent) {
            /**
             * Writes id, name and parent with no extra flags; createFromParcel below reads them
             * back in the same order. Season, Movie, Playlist and LiveEvent use the same
             * three-field layout.
             */
            override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
                writeLong(id)
                writeString(name)
                writeParcelable(parent, flags)
            }

            override fun describeContents(): Int = 0

            companion object CREATOR : Parcelable.Creator<Series> {
                override fun createFromParcel(parcel: Parcel) = Series(
                    parcel.readLong(),
                    parcel.readString(),
                    parcel.readParcelable(Series::class.java.classLoader)
                )

                override fun newArray(size: Int): Array<Series?> = arrayOfNulls(size)
            }
        }

        data class Season(
            override val id: Long,
            override val name: String? = null,
            override val parent: ContextParent? = null
        ) : Collection(id, name, SEASON, parent) {
            override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
                writeLong(id)
                writeString(name)
                writeParcelable(parent, flags)
            }

            override fun describeContents(): Int = 0

            companion object CREATOR : Parcelable.Creator<Season> {
                override fun createFromParcel(parcel: Parcel) = Season(
                    parcel.readLong(),
                    parcel.readString(),
                    parcel.readParcelable(Season::class.java.classLoader)
                )

                override fun newArray(size: Int): Array<Season?> = arrayOfNulls(size)
            }
        }

        data class Movie(
            override val id: Long,
            override val name: String?,
            override val parent: ContextParent? = null
        ) : Collection(id, name, MOVIE, parent) {
            override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
                writeLong(id)
                writeString(name)
                writeParcelable(parent, flags)
            }

            override fun describeContents(): Int = 0

            companion object CREATOR : Parcelable.Creator<Movie> {
                override fun createFromParcel(parcel: Parcel) = Movie(
                    parcel.readLong(),
                    parcel.readString(),
                    parcel.readParcelable(Movie::class.java.classLoader)
                )

                override fun newArray(size: Int): Array<Movie?> = arrayOfNulls(size)
            }
        }

        data class Playlist(
            override val id: Long,
            override val name: String?,
            override val parent: ContextParent? = null
        ) : Collection(id, name, PLAYLIST, parent) {
            override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
                writeLong(id)
                writeString(name)
                writeParcelable(parent, flags)
            }

            override fun describeContents(): Int = 0

            companion object CREATOR : Parcelable.Creator<Playlist> {
                override fun createFromParcel(parcel: Parcel) = Playlist(
                    parcel.readLong(),
                    parcel.readString(),
                    parcel.readParcelable(Playlist::class.java.classLoader)
                )

                override fun newArray(size: Int): Array<Playlist?> = arrayOfNulls(size)
            }
        }

        /**
         * The only collection with an extra flag. featured comes from the API item's isFeatured
         * and is false whenever the Category is built from a type string.
         */
        data class Category(
            override val id: Long,
            override val name: String?,
            val featured: Boolean,
            override val parent: ContextParent? = null
        ) : Collection(id, name, CATEGORY, parent) {
            override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
                writeLong(id)
                writeString(name)
                // The boolean is stored as an int, 1 for true; it is read back as != 0, so any
                // nonzero value counts as featured.
                writeInt(if (featured) 1 else 0)
                writeParcelable(parent, flags)
            }

            override fun describeContents(): Int = 0

            companion object CREATOR : Parcelable.Creator<Category> {
                override fun createFromParcel(parcel: Parcel) = Category(
                    parcel.readLong(),
                    parcel.readString(),
                    parcel.readInt() != 0,
                    parcel.readParcelable(Category::class.java.classLoader)
                )

                override fun newArray(size: Int): Array<Category?> = arrayOfNulls(size)
            }
        }

        /**
         * Singleton for the resume-watching row, with fixed id -1, no parent, and a localized name
         * read from resources when the object is first initialised.
         */
        object Resume : Collection(
            id = -1L,
            name = VHXApplication.getString(R.string.general_section_resume_watching_text),
            type = RESUME,
        ) {
            /**
             * Writes one int that createFromParcel reads back, so both sides consume the same
             * amount of parcel data. Reading returns this same object, so identity survives
             * parceling.
             */
            override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
                parcel.writeInt(1)
            }

            override fun describeContents(): Int = 0

            @JvmField
            val CREATOR = object : Parcelable.Creator<Resume> {
                override fun createFromParcel(parcel: Parcel) = Resume.also { parcel.readInt() }
                override fun newArray(size: Int): Array<Resume?> = arrayOfNulls(size)
            }
        }
    }

    /**
     * Built either from a LiveEvent item with its own id, or from a LiveEventVideo using
     * liveEventId, so a video and its event map to the same event id.
     */
    data class LiveEvent(
        override val id: Long,
        override val name: String? = null,
        override val parent: ContextParent? = null
    ) : ContextParent(id, name, LIVE_EVENT, parent) {
        override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
            writeLong(id)
            writeString(name)
            writeParcelable(parent, flags)
        }

        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<LiveEvent> {
            override fun createFromParcel(parcel: Parcel) = LiveEvent(
                parcel.readLong(),
                parcel.readString(),
                parcel.readParcelable(LiveEvent::class.java.classLoader)
            )

            override fun newArray(size: Int): Array<LiveEvent?> = arrayOfNulls(size)
        }
    }

    /**
     * Type strings matched by from(id, name, type). RESUME's value differs from its constant's
     * name, and COLLECTION has a case in from() but no subclass.
     */
    companion object {
        private const val PRODUCT = "product"
        private const val SERIES = "series"
        private const val SEASON = "season"
        private const val MOVIE = "movie"
        private const val PLAYLIST = "playlist"
        private const val CATEGORY = "category"
        private const val LIVE_EVENT = "live_event"
        private const val RESUME = "continue_watching"
        private const val COLLECTION = "collection"

        /**
         * Maps a type string to a subclass. The match is exact and case-sensitive, so "Series"
         * returns null. Category and Product lose their flags here and default to false. Example:
         * from(7, "Season 1", "season") gives Season(7, "Season 1", null), while "collection" or
         * any unknown string gives null. RESUME ignores id, name and parent and returns the
         * object.
         */
        fun from(id: Long, name: String?, type: String, parent: ContextParent? = null): ContextParent? {
            return when(type) {
                SERIES -> Collection.Series(id, name, parent)
                COLLECTION -> null
                SEASON -> Collection.Season(id, name, parent)
                MOVIE -> Collection.Movie(id, name, parent)
                PLAYLIST -> Collection.Playlist(id, name, parent)
                CATEGORY -> Collection.Category(id, name, false, parent)
                PRODUCT -> Product(id, name, parent = parent)
                LIVE_EVENT -> LiveEvent(id, name, parent)
                RESUME -> Collection.Resume
                else -> null
            }
        }

        /**
         * Delegates to the Item overload with the context's item and its existing parent, so the
         * new node becomes a child of that parent.
         */
        fun from(itemContext: ItemContext<*>): ContextParent? = from(itemContext.item, itemContext.parent)

        /**
         * Maps API models by runtime type, checked in order. A Collection whose CollectionType is
         * outside the five handled values yields null, and so does any other kind of Item.
         */
        fun from(item: Item, parent: ContextParent? = null): ContextParent? = when (item) {
            is OTTProduct -> Product(item.id, item.title, item.isPreorder, parent)
            is tv.vhx.api.models.collection.Collection -> when (item.type) {
                CollectionType.SERIES -> Collection.Series(item.id, item.title, parent)
                CollectionType.SEASON -> Collection.Season(item.id, item.title, parent)
                CollectionType.MOVIE -> Collection.Movie(item.id, item.title, parent)
                CollectionType.PLAYLIST -> Collection.Playlist(item.id, item.title, parent)
                CollectionType.CATEGORY -> Collection.Category(item.id, item.title, item.isFeatured, parent)
                else -> null
            }
            is tv.vhx.api.models.live.LiveEvent -> LiveEvent(item.id, item.title, parent)
            is LiveEventVideo -> LiveEvent(item.liveEventId, item.title, parent)
            else -> null
        }
    }

}
