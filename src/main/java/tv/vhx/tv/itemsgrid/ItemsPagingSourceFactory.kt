/*
 * Turns a Parcelable description of what an items grid shows into the paging source that loads
 * those items. ContentType is a sealed hierarchy whose subtypes each write their own fields to a
 * Parcel and read them back in the same order through a CREATOR, so the description can be carried
 * through Parcels. ContentType.from derives a description from the item in an ItemContext. The
 * factory then maps that description to a concrete CountableItemsPagingSource through create.
 */
package tv.vhx.tv.itemsgrid

import android.os.Parcel
import android.os.Parcelable
import android.os.Parcelable.Creator

import tv.vhx.api.models.live.LiveEventVideo
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.video.Video
import tv.vhx.tv.data.CollectionItemsPagingSource
import tv.vhx.tv.data.ContinueWatchingItemsPagingSource
import tv.vhx.tv.data.CountableItemsPagingSource
import tv.vhx.tv.data.MetadataSearchVideosPagingSource
import tv.vhx.tv.data.MyListItemsPagingSource
import tv.vhx.tv.data.PastLiveEventsPagingSource
import tv.vhx.tv.data.UpNextItemsPagingSource
import tv.vhx.tv.data.UserProductsPagingSource
import tv.vhx.tv.home.explore.data.ProductItemsPagingSource
import tv.vhx.tv.home.search.data.CollectionsSearchPagingSource
import tv.vhx.tv.home.search.data.VideosSearchPagingSource
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.toUpNextContext

/**
 * Holds one possibly null ContentType and builds a new paging source for it on each create call,
 * so calling create twice gives two separate sources.
 */
class ItemsPagingSourceFactory(private val contentType: ContentType?) {

    /**
     * The when covers every ContentType subtype plus null, with no else branch, so adding a
     * subtype without a branch here fails to compile. For example, Collection(42) gives
     * CollectionItemsPagingSource(42, null), while Collection(-2) gives MyListItemsPagingSource.
     */
    fun create(): CountableItemsPagingSource =
        when (contentType) {
            // Negative collection ids stand for the built-in user lists.
            is ContentType.Collection -> when (contentType.collectionId) {
                -2L -> MyListItemsPagingSource()
                -1L -> ContinueWatchingItemsPagingSource()
                -3L -> UserProductsPagingSource()
                else -> CollectionItemsPagingSource(contentType.collectionId, contentType.ordering)
            }
            is ContentType.Search -> when(contentType) {
                is ContentType.Search.Collections -> CollectionsSearchPagingSource(contentType.query)
                is ContentType.Search.Videos -> VideosSearchPagingSource(contentType.query)
            }
            is ContentType.MyList -> CountableItemsPagingSource.empty
            is ContentType.ContinueWatching -> CountableItemsPagingSource.empty
            is ContentType.Purchases -> CountableItemsPagingSource.empty
            is ContentType.Product -> ProductItemsPagingSource(contentType.productId)
            is ContentType.MetadataSearch -> MetadataSearchVideosPagingSource(contentType.queryKey, contentType.queryValue)
            is ContentType.PastLiveEvents -> PastLiveEventsPagingSource(contentType.liveEventId, contentType.ordering)
            is ContentType.UpNext -> UpNextItemsPagingSource(contentType.videoId, contentType.parent?.toUpNextContext())
            // A factory built with no content type yields an empty source rather than failing.
            null -> CountableItemsPagingSource.empty
        }

    sealed class ContentType: Parcelable {

        /**
         * Being a data class, Collection compares by collectionId and ordering, whereas the other
         * class subtypes compare by identity.
         */
        data class Collection(
            val collectionId: Long,
            val ordering: String? = null
        ) : ContentType() {

            override fun describeContents(): Int = 0

            /**
             * Writes the long before the nullable string; createFromParcel must read them in
             * exactly this order or the fields come back shifted. A null ordering is written and
             * read back as null.
             */
            override fun writeToParcel(parcel: Parcel, flags: Int) {
                with(parcel) {
                    writeLong(collectionId)
                    writeString(ordering)
                }
            }

            /**
             * Naming the companion CREATOR exposes it as the static CREATOR field that Parcelable
             * lookup expects.
             */
            companion object CREATOR : Creator<Collection> {
                override fun createFromParcel(parcel: Parcel) = Collection(
                    collectionId = parcel.readLong(),
                    ordering = parcel.readString()
                )

                override fun newArray(size: Int) = arrayOfNulls<Collection>(size)
            }
        }

        /**
         * Each subclass overrides query, so the value written to the Parcel is the subclass's own
         * property.
         */
        sealed class Search(open val query: String) : ContentType() {

            class Collections(override val query: String) : Search(query) {

                override fun describeContents(): Int = 0

                override fun writeToParcel(parcel: Parcel, flags: Int) {
                    with(parcel) {
                        writeString(query)
                    }
                }

                companion object CREATOR : Creator<Collections> {
                    /**
                     * The non-null assertion throws if the Parcel holds a null string at this
                     * position; writeToParcel only ever writes the non-null query.
                     */
                    override fun createFromParcel(parcel: Parcel) = Collections(
                        query = parcel.readString()!!
                    )

                    override fun newArray(size: Int) = arrayOfNulls<Collections>(size)
                }
            }

            class Videos(override val query: String) : Search(query) {

                override fun describeContents(): Int = 0

                override fun writeToParcel(parcel: Parcel, flags: Int) {
                    with(parcel) {
                        writeString(query)
                    }
                }

                companion object CREATOR : Creator<Videos> {
                    override fun createFromParcel(parcel: Parcel) = Videos(
                        query = parcel.readString()!!
                    )

                    override fun newArray(size: Int) = arrayOfNulls<Videos>(size)
                }
            }
        }

        object MyList : ContentType() {
            override fun describeContents(): Int = 0

            override fun writeToParcel(parcel: Parcel, flags: Int) {
                parcel.writeInt(1) // Placeholder value; the object has no state.
            }

            /**
             * JvmField makes CREATOR a plain static field on the object class, which is where
             * Parcelable lookup finds it.
             */
            @JvmField
            val CREATOR: Creator<MyList> = object : Creator<MyList> {
                // Returns the singleton itself, so a MyList read back from a Parcel is identical
                // to the one written.
                override fun createFromParcel(parcel: Parcel): MyList {
                    parcel.readInt() // Read the placeholder value back
                    return MyList
                }

                override fun newArray(size: Int): Array<MyList?> = arrayOfNulls(size)
            }
        }

        object ContinueWatching : ContentType() {
            override fun describeContents(): Int = 0

            override fun writeToParcel(parcel: Parcel, flags: Int) {
                // Writes the same single int as MyList, which createFromParcel consumes so the
                // Parcel position stays aligned for whatever follows.
                parcel.writeInt(1)
            }

            @JvmField
            val CREATOR: Creator<ContinueWatching> = object : Creator<ContinueWatching> {
                override fun createFromParcel(parcel: Parcel): ContinueWatching {
                    // Reads back the int that writeToParcel wrote so the read consumes exactly
                    // what was written.
                    parcel.readInt()
                    return ContinueWatching
                }

                override fun newArray(size: Int): Array<ContinueWatching?> = arrayOfNulls(size)
            }
        }

        object Purchases : ContentType() {
            override fun describeContents(): Int = 0

            override fun writeToParcel(parcel: Parcel, flags: Int) {
                // Uses the same write-one-int, read-one-int pairing as the other singleton
                // subtypes.
                parcel.writeInt(1)
            }

            @JvmField
            val CREATOR: Creator<Purchases> = object : Creator<Purchases> {
                override fun createFromParcel(parcel: Parcel): Purchases {
                    parcel.readInt()
                    return Purchases
                }

                override fun newArray(size: Int): Array<Purchases?> = arrayOfNulls(size)
            }
        }

        class Product(
            val productId: Long
        ) : ContentType() {

            override fun describeContents(): Int = 0

            /**
             * Only productId is written; createFromParcel reads back just this one long.
             */
            override fun writeToParcel(parcel: Parcel, flags: Int) {
                parcel.writeLong(productId)
            }

            companion object CREATOR : Creator<Product> {
                override fun createFromParcel(parcel: Parcel) = Product(
                    productId = parcel.readLong()
                )

                override fun newArray(size: Int) = arrayOfNulls<Product>(size)
            }
        }

        class MetadataSearch(
            val queryKey: String,
            val queryValue: String,
        ) : ContentType() {

            override fun describeContents(): Int = 0

            /**
             * Key is written before value, matching the read order in createFromParcel.
             */
            override fun writeToParcel(parcel: Parcel, flags: Int) {
                with(parcel) {
                    writeString(queryKey)
                    writeString(queryValue)
                }
            }

            companion object CREATOR : Creator<MetadataSearch> {
                override fun createFromParcel(parcel: Parcel) = MetadataSearch(
                    queryKey = parcel.readString()!!,
                    queryValue = parcel.readString()!!
                )

                override fun newArray(size: Int) = arrayOfNulls<MetadataSearch>(size)
            }
        }

        class PastLiveEvents(
            val liveEventId: Long,
            val ordering: String? = null
        ) : ContentType() {

            override fun describeContents(): Int = 0

            /**
             * Writes the same long-then-nullable-string layout as Collection, so reads must follow
             * that order.
             */
            override fun writeToParcel(parcel: Parcel, flags: Int) {
                with(parcel) {
                    writeLong(liveEventId)
                    writeString(ordering)
                }
            }

            companion object CREATOR : Creator<PastLiveEvents> {
                override fun createFromParcel(parcel: Parcel) = PastLiveEvents(
                    liveEventId = parcel.readLong(),
                    ordering = parcel.readString()
                )

                override fun newArray(size: Int) = arrayOfNulls<PastLiveEvents>(size)
            }
        }

        class UpNext(
            val videoId: Long,
            val parent: ContextParent?
        ): ContentType() {

            override fun describeContents(): Int = 0

            /**
             * writeParcelable records the parent's class as well as its contents, or a null marker
             * when parent is null, and passes the caller's flags through.
             */
            override fun writeToParcel(parcel: Parcel, flags: Int) {
                with(parcel) {
                    writeLong(videoId)
                    writeParcelable(parent, flags)
                }
            }

            companion object CREATOR : Creator<UpNext> {
                /**
                 * readParcelable resolves the stored class with UpNext's class loader; the
                 * nullable cast keeps a null parent as null.
                 */
                override fun createFromParcel(parcel: Parcel) = UpNext(
                    videoId = parcel.readLong(),
                    parent = parcel.readParcelable<Parcelable>(UpNext::class.java.classLoader) as ContextParent?,
                )

                override fun newArray(size: Int) = arrayOfNulls<UpNext>(size)
            }
        }

        companion object {

            /**
             * Chooses a content type from the type of the selected item; ordering is used only by
             * the Collection and PastLiveEvents results. The fully qualified API Collection name
             * keeps it apart from the nested ContentType.Collection.
             */
            fun from(itemContext: ItemContext<*>, ordering: String? = null): ContentType? {
                val selectedItem = itemContext.item
                return when (selectedItem) {
                    is tv.vhx.api.models.collection.Collection -> Collection(selectedItem.id, ordering)
                    is OTTProduct -> Product(selectedItem.id)
                    is LiveEventVideo -> {
                        val hasBeenStreamed = selectedItem.isLatestVideo

                        // When true, the result lists past events for liveEventId and the non-null
                        // assertion throws if that id is null; when false, it becomes UpNext for
                        // this video and its parent context.
                        when (hasBeenStreamed) {
                            true -> PastLiveEvents(selectedItem.liveEventId!!, ordering)
                            false -> UpNext(selectedItem.id, itemContext.parent)
                        }
                    }
                    is Video -> UpNext(selectedItem.id, itemContext.parent)
                    else -> null
                }
            }
        }
    }
}
