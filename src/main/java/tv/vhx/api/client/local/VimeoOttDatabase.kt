/*
 * Room database that caches the catalog: the seven entity classes become tables, and Room
 * generates each abstract DAO accessor. Column types it cannot store natively go through the
 * registered converters. The schema is version 1 with no migrations, so changing an entity without
 * raising the version makes Room fail when it opens the file.
 */
package tv.vhx.api.client.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import tv.vhx.api.client.local.collection.CollectionDao
import tv.vhx.api.client.local.item.ItemRelationshipDao
import tv.vhx.api.client.local.liveevents.LiveEventDao
import tv.vhx.api.client.local.products.ProductDao
import tv.vhx.api.client.local.purchase.PurchaseDao
import tv.vhx.api.client.local.video.VideoDao
import tv.vhx.api.client.local.video.files.VideoFileDao
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.item.ItemRelationship
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.product.PurchaseInfo
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.VideoFile

/** The cache of the catalog: collections, videos, live events, products, purchases and their items. */
@Database(
    entities = [Collection::class, Video::class, VideoFile::class, LiveEvent::class, OTTProduct::class,
        PurchaseInfo::class, ItemRelationship::class],
    version = 1,
    exportSchema = false
)
@TypeConverters(RoomConverters::class)
abstract class VimeoOttDatabase : RoomDatabase() {
    abstract fun products(): ProductDao
    abstract fun purchases(): PurchaseDao
    abstract fun collections(): CollectionDao
    abstract fun videos(): VideoDao
    abstract fun videoFiles(): VideoFileDao
    abstract fun liveEvents(): LiveEventDao
    abstract fun items(): ItemRelationshipDao

    /**
     * create builds a new instance over the same file on each call. allowMainThreadQueries lets
     * the DAO methods that return plain values run on the main thread instead of Room throwing.
     */
    companion object {
        // CollectionStorage retries its saves on the main thread (with a Handler) until the database is open.
        fun create(context: Context): VimeoOttDatabase =
            Room.databaseBuilder(context, VimeoOttDatabase::class.java, "vimeo-ott-cache.db")
                .allowMainThreadQueries()
                .build()
    }
}
