/*
 * A Room row for a downloaded video that implements OttVideo from its own stored fields. Besides
 * catalogue data, it keeps the legacy download state (byte counts, status, order, timestamp) and
 * the DRM licence data. An ExoPlayer Download can be attached in memory after the row is loaded.
 * Playback info is built from the entity itself, not from remote data.
 */
package tv.vhx.api.models.video

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.google.android.exoplayer2.offline.Download
import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.ott.models.video.Duration
import com.valrebex.player.ott.models.video.OttVideo
import com.valrebex.player.ott.models.video.metadata.Metadata
import tv.vhx.api.models.ThumbnailsImp

/** A video kept for offline playback, with its legacy download and licence state. */
@Entity(tableName = "offline_videos")
data class OfflineVideo(
    @PrimaryKey
    override val id: Long,
    override val title: String,
    val parentName: String? = null,
    override val description: String? = null,
    override val shortDescription: String? = null,
    override val pageUrl: String? = null,
    @Embedded(prefix = "thumbnails_")
    override val thumbnails: ThumbnailsImp? = null,
    override val commentsEnabled: Boolean = false,
    override val duration: Duration? = null,
    val free: Boolean = false,
    override val slug: String? = null,
    override val productIds: List<Long>? = null,
    override val canonicalCollectionId: Long = 0L,
    override val metadata: Metadata? = null,
    val downloadOrder: Int = 0,
    val licenseUrl: String? = null,
    val offlineLicenseId: ByteArray? = null,
    val drmExpirationDate: Long = 0L,
    val localUrl: String? = null,
    val localSourceId: Long = 0L,
    val totalBytes: Long = 0L,
    val currentBytes: Long = 0L,
    val downloadStatus: DownloadStatus = DownloadStatus.QUEUED,
    val textTrackIds: List<String> = emptyList(),
    val downloadTimestamp: Long = 0L,
    val availableOffline: Boolean? = null,
    val canStream: Boolean = true
) : OttVideo {

    /**
     * Builds an entry from catalogue fields before any download. Every argument from licenseUrl
     * onward keeps its default, so the status starts at QUEUED, the byte counts at 0 and canStream
     * at true. The order argument becomes downloadOrder.
     */
    constructor(
        id: Long, parentName: String?, description: String?, shortDescription: String?, pageUrl: String?,
        thumbnails: ThumbnailsImp?, title: String, commentsEnabled: Boolean, duration: Duration?, isFree: Boolean,
        slug: String?, productIds: List<Long>?, canonicalCollectionId: Long, metadata: Metadata?, order: Int
    ) : this(
        id, title, parentName, description, shortDescription, pageUrl, thumbnails, commentsEnabled, duration,
        isFree, slug, productIds, canonicalCollectionId, metadata, downloadOrder = order
    )

    /**
     * Rebuilds an entry from legacy stored fields. This form takes no productIds,
     * canonicalCollectionId, availableOffline or canStream, so they become null, 0, null and true.
     * linkVideoPage maps to pageUrl and isCommentingEnabled to commentsEnabled.
     */
    constructor(
        id: Long, title: String, parentName: String?, licenseUrl: String?, offlineLicenseId: ByteArray?,
        drmExpirationDate: Long, localUrl: String?, localSourceId: Long, downloadOrder: Int, totalBytes: Long,
        currentBytes: Long, downloadStatus: DownloadStatus, duration: Duration?, description: String?,
        shortDescription: String?, linkVideoPage: String?, isCommentingEnabled: Boolean, isFree: Boolean,
        slug: String?, metadata: Metadata?, textTrackIds: List<String>, downloadTimestamp: Long, thumbnails: ThumbnailsImp?
    ) : this(
        id, title, parentName, description, shortDescription, linkVideoPage, thumbnails, isCommentingEnabled, duration,
        isFree, slug, null, 0L, metadata, downloadOrder, licenseUrl, offlineLicenseId, drmExpirationDate, localUrl,
        localSourceId, totalBytes, currentBytes, downloadStatus, textTrackIds, downloadTimestamp
    )

    /**
     * Ignored by Room so the getter is not mapped as a second column; the stored value is free.
     */
    @get:Ignore
    override val isFree: Boolean
        get() = free

    /**
     * Builds from this offline entity rather than from remote video data.
     */
    override val playbackInfoBuilder: PlaybackInfo.Builder
        get() = PlaybackInfo.Builder.fromOfflineVideo(this)

    /**
     * Not a constructor property, so the data class's copy, equals and hashCode skip it and a copy
     * starts with no download.
     */
    @Transient
    private var exoDownload: Download? = null

    /** The ExoPlayer download of this video, when there is one. */
    val download: Download?
        get() = exoDownload

    /**
     * Until this is called on an instance, download reads null.
     */
    fun setDownload(download: Download?) {
        exoDownload = download
    }

    /**
     * The getter gets its own JVM name because getLegacyStatus() below already takes the name
     * getLegacyStatus; both return downloadStatus.
     */
    @get:JvmName("legacyStatus")
    val legacyStatus: DownloadStatus
        get() = downloadStatus

    fun getLegacyStatus(): DownloadStatus = downloadStatus

    /**
     * Bytes fetched by the legacy download; with totalBytes it gives getProgress(), e.g. 50 of 200
     * gives 25.
     */
    val legacyCurrentBytes: Long
        get() = currentBytes

    /**
     * Only COMPLETED counts: a PAUSED or FAILED download whose bytes are all present is not
     * complete.
     */
    fun isCompleted(): Boolean = downloadStatus == DownloadStatus.COMPLETED
}
