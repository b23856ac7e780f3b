/*
 * A Gson and Room model of a catalogue video, where each field maps one API key and the id is the
 * primary key of the videos table. Thumbnails and advertising are flattened into prefixed columns.
 * It implements OttVideo and MetadataHolder, so its metadata drives hasInteractiveMetadata, and
 * playback info is built from the video itself.
 */
package tv.vhx.api.models.video

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName
import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.ott.models.video.Advertising
import com.valrebex.player.ott.models.video.ContentType
import com.valrebex.player.ott.models.video.Duration
import com.valrebex.player.ott.models.video.LiveStatus
import com.valrebex.player.ott.models.video.OttVideo
import com.valrebex.player.ott.models.video.metadata.Metadata
import java.util.Date
import tv.vhx.api.models.ThumbnailsImp
import tv.vhx.api.models.item.MetadataHolder

/** A video of the catalog as the API sends it. */
@Entity(tableName = "videos")
class Video : OttVideo, MetadataHolder {
    /**
     * Stays 0 until Gson fills it, and is the videos table key.
     */
    @PrimaryKey
    @SerializedName("id") override var id = 0L
    @SerializedName("title") override var title: String? = null
    @SerializedName("description") override var description: String? = null
    @SerializedName("short_description") override var shortDescription: String? = null
    @SerializedName("page_url") override var pageUrl: String? = null
    @SerializedName("site_id") override var siteId: Long? = null
    /**
     * Embedded, so each thumbnail field becomes a column prefixed thumbnails_.
     */
    @Embedded(prefix = "thumbnails_")
    @SerializedName("thumbnails") override var thumbnails: ThumbnailsImp? = null
    @SerializedName("created_at") override var createdAt: Date? = null
    @SerializedName("updated_at") override var updatedAt: Date? = null
    @SerializedName("metadata") override var metadata: Metadata? = null
    @SerializedName("live_event_id") override var liveEventId: Long? = null
    @SerializedName("product_ids") override var productIds: List<Long>? = null
    @SerializedName("is_free") override var isFree: Boolean = false
    /**
     * Embedded, so each advertising field becomes a column prefixed advertising_.
     */
    @Embedded(prefix = "advertising_")
    @SerializedName("advertising") override var advertising: Advertising? = null
    @SerializedName("canonical_collection_id") override var canonicalCollectionId: Long? = null
    @SerializedName("comments_enabled") override var commentsEnabled: Boolean = false
    @SerializedName("content_type") override var contentType: ContentType? = null
    @SerializedName("custom_ads_url") override var customAdsUrl: String? = null
    /**
     * The class has a no-argument constructor, so this stays UNKNOWN when the response has no
     * duration key.
     */
    @SerializedName("duration") override var duration: Duration = Duration.UNKNOWN
    @SerializedName("live_status") override var liveStatus: LiveStatus? = null
    /**
     * getLiveInfo() reads this together with liveStatus to give the date shown before a live
     * starts.
     */
    @SerializedName("scheduled_at") override var scheduledAt: Date? = null
    @SerializedName("release_date") override var releaseDate: Date? = null
    @SerializedName("slug") override var slug: String? = null
    @SerializedName("is_trailer") override var trailer: Boolean = false
    /**
     * getLiveInfo() returns null unless this is true, and isLiveOrPending() needs it too.
     */
    @SerializedName("is_live_video") override var isLiveVideo: Boolean = false
    /**
     * Not part of OttVideo; getParentName() reads it directly for a Video.
     */
    @SerializedName("parent_name") var parentName: String? = null

    /**
     * Built from this video's own fields.
     */
    override val playbackInfoBuilder: PlaybackInfo.Builder
        get() = PlaybackInfo.Builder.fromOttVideo(this)
}
