/*
 * Room entity and Gson model of a collection, stored in the collections table with id as primary
 * key, so a REPLACE save overwrites the earlier copy. Gson fills fields by their serialized names
 * and leaves a field's initializer in place when the JSON omits it.
 */
package tv.vhx.api.models.collection

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.Duration
import com.valrebex.player.ott.models.video.metadata.Metadata
import com.valrebex.player.ott.models.video.metadata.ParentMetadata
import java.util.Date
import tv.vhx.api.models.ThumbnailsImp
import tv.vhx.api.models.item.MetadataHolder

/** A collection of the catalog: series, season, movie, playlist or category. */
@Entity(tableName = "collections")
class Collection : Item, MetadataHolder, ParentMetadata {
    @PrimaryKey
    @SerializedName("id") override var id = 0L
    @SerializedName("title") override var title: String? = null
    @SerializedName("description") override var description: String? = null
    @SerializedName("page_url") override var pageUrl: String? = null
    @SerializedName("site_id") override var siteId: Long? = null
    /**
     * The thumbnails_ prefix joins ThumbnailsImp's own prefixes, so the 16:9 image lands in
     * columns starting thumbnails_16_9_.
     */
    @Embedded(prefix = "thumbnails_")
    @SerializedName("thumbnails") override var thumbnails: ThumbnailsImp? = null
    @SerializedName("created_at") override var createdAt: Date? = null
    @SerializedName("updated_at") override var updatedAt: Date? = null
    @SerializedName("metadata") override var metadata: Metadata? = null
    /**
     * GENERIC when the JSON has no type; getFormattedCount picks its noun by this value.
     */
    @SerializedName("type") var type: CollectionType = CollectionType.GENERIC
    @SerializedName("items_count") var itemsCount: Int = 0
    /**
     * Nullable, and counted as 0 by getFormattedEpisodesText.
     */
    @SerializedName("episodes_count") var episodesCount: Int? = null
    @SerializedName("files_count") var filesCount: Int = 0
    /**
     * A non-null id is all hasTrailer checks.
     */
    @SerializedName("trailer_id") var trailerId: Long? = null
    @SerializedName("duration") var duration: Duration? = null
    @SerializedName("thumbnail_type") var thumbnailType: ThumbnailType? = null
    @SerializedName("is_featured") var isFeatured: Boolean = false
    @SerializedName("analytics_title") var analyticsTitle: String? = null

    val name: String?
        get() = title
}
