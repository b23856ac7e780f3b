/*
 * Describes a live event that Gson fills from JSON and Room stores as one row of the live_events
 * table. The thumbnails and the latest video reference are flattened into columns with the
 * thumbnails_ and latest_video_ prefixes. The nested reference holds only the id, live status and
 * schedule of the event's newest video. It can turn that reference into a temporary Video by
 * adding the event's descriptive and access fields.
 */
package tv.vhx.api.models.live

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.LiveStatus
import com.valrebex.player.ott.models.video.metadata.Metadata
import java.util.Date
import tv.vhx.api.models.ThumbnailsImp
import tv.vhx.api.models.item.MetadataHolder
import tv.vhx.api.models.video.Video

/**
 * A live event, with a reference to its latest live video.
 */
@Entity(tableName = "live_events")
data class LiveEvent(
    @PrimaryKey
    @SerializedName("id") override var id: Long = 0,
    @SerializedName("title") override var title: String = "",
    @SerializedName("description") override var description: String? = "",
    @SerializedName("page_url") override var pageUrl: String? = null,
    @SerializedName("site_id") override var siteId: Long? = null,
    @Embedded(prefix = "thumbnails_")
    @SerializedName("thumbnails") override var thumbnails: ThumbnailsImp? = null,
    @SerializedName("created_at") override var createdAt: Date = Date(),
    @SerializedName("updated_at") override var updatedAt: Date = Date(),
    @SerializedName("metadata") override var metadata: Metadata? = null,
    @SerializedName("canonical_collection_id") var canonicalCollectionId: Long? = null,
    @SerializedName("comments_enabled") var commentsEnabled: Boolean = false,
    @SerializedName("is_free") var isFree: Boolean = false,
    @SerializedName("product_ids") var productIds: List<Long>? = null,
    @SerializedName("slug") var slug: String? = null,
    @SerializedName("items_count") var itemsCount: Int = 0,
    @SerializedName("short_description") var shortDescription: String? = null,

    @Embedded(prefix = "latest_video_")
    @SerializedName("latest_video") var latestVideo: LiveVideoReference? = null
) : Item, MetadataHolder {

    /**
     * Its three fields have no defaults, so every instance needs an id, a status and a schedule
     * time, and the last two may be null.
     */
    data class LiveVideoReference(
        @SerializedName("id") var id: Long,
        @SerializedName("live_status") var status: LiveStatus?,
        @SerializedName("scheduled_at") var scheduledAt: Date?
    ) {

        /**
         * Converts a [LiveEvent] into a [Video] that represents the [latestVideo] of the liveEvent.
         */
        fun toTemporaryVideo(liveEvent: LiveEvent): Video =
            Video().apply {
                // The qualified this is needed because inside apply the receiver is the new Video,
                // which has its own id, scheduledAt and status fields; without it these lines
                // would assign the Video's fields to themselves.
                id = this@LiveVideoReference.id
                scheduledAt = this@LiveVideoReference.scheduledAt
                liveStatus = this@LiveVideoReference.status
                // The video is linked back through the event's id, not the reference id.
                liveEventId = liveEvent.id

                // The reference carries no title, text, pricing or images, so these come from the
                // owning event.
                title = liveEvent.title
                description = liveEvent.description
                isFree = liveEvent.isFree
                productIds = liveEvent.productIds
                thumbnails = liveEvent.thumbnails
                commentsEnabled = liveEvent.commentsEnabled

                // A null event metadata becomes a fresh Metadata, so the built video never gets
                // null metadata here.
                metadata = liveEvent.metadata ?: Metadata()
                isLiveVideo = true
            }
    }
}
