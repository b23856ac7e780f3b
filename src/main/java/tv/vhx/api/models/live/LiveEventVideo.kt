/*
 * Wraps any OttVideo together with its LiveEvent and presents the pair as one OttVideo. When the
 * wrapped video's id equals the event's latestVideo id, the title, description, metadata, page
 * URL, product ids and free flag come from the event. Otherwise those six fields come from the
 * video. The creation date always comes from the event, and liveEventId uses the video's value
 * first. Every getter is computed on each read, so a change to the event's latestVideo changes the
 * result without building a new wrapper.
 */
package tv.vhx.api.models.live

import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.ott.models.Thumbnails
import com.valrebex.player.ott.models.video.Advertising
import com.valrebex.player.ott.models.video.ContentType
import com.valrebex.player.ott.models.video.Duration
import com.valrebex.player.ott.models.video.LiveStatus
import com.valrebex.player.ott.models.video.OttVideo
import com.valrebex.player.ott.models.video.metadata.Metadata
import java.util.Date

/**
 * Represents a live event whose properties may change depending on the state of
 * the latest video if the LiveEvent's [OttVideo] is the same as the [LiveEvent]'s
 * [LiveEvent.LiveVideoReference].
 */
data class LiveEventVideo(
    private val video: OttVideo,
    val liveEvent: LiveEvent
) : OttVideo {

    /**
     * The video's own event link wins, and the event id is used only when that link is null.
     */
    override val liveEventId: Long
        get() = video.liveEventId ?: liveEvent.id

    /**
     * This is always the event's creation date, whether or not the video is the latest one.
     */
    override val createdAt: Date?
        get() = liveEvent.createdAt

    /**
     * For example, with latestVideo.id 42, a video with id 42 shows the event title and a video
     * with id 41 keeps its own title.
     */
    override val title: String?
        get() = if (isLatestVideo) {
            liveEvent.title
        } else {
            video.title
        }

    override val description: String?
        get() =
            if (isLatestVideo) {
                liveEvent.description
            } else {
                video.description
            }

    override val metadata: Metadata?
        get() =
            if (isLatestVideo) {
                liveEvent.metadata
            } else {
                video.metadata
            }

    override val pageUrl: String?
        get() =
            if (isLatestVideo) {
                liveEvent.pageUrl
            } else {
                video.pageUrl
            }

    override val productIds: List<Long>?
        get() =
            if (isLatestVideo) {
                liveEvent.productIds
            } else {
                video.productIds
            }

    /**
     * Access follows the event only for the latest video, so an older recording keeps its own
     * pricing.
     */
    override val isFree: Boolean
        get() =
            if (isLatestVideo) {
                liveEvent.isFree
            } else {
                video.isFree
            }

    /**
     * Returns true if the [OttVideo] is the current [LiveEvent]'s latest video.
     */
    val isLatestVideo: Boolean
        get() = liveEvent.latestVideo?.let { video.id == it.id } ?: false

    /**
     * From here on, each property passes straight through to the wrapped video whatever
     * isLatestVideo says.
     */
    override val advertising: Advertising?
        get() = video.advertising

    override val canonicalCollectionId: Long?
        get() = video.canonicalCollectionId

    /**
     * This comes from the video even for the latest video, unlike toTemporaryVideo, which copies
     * the event's commentsEnabled.
     */
    override val commentsEnabled: Boolean
        get() = video.commentsEnabled

    override val contentType: ContentType?
        get() = video.contentType

    override val customAdsUrl: String?
        get() = video.customAdsUrl

    override val duration: Duration?
        get() = video.duration

    /**
     * The id stays the video's id, and isLatestVideo compares this id.
     */
    override val id: Long
        get() = video.id

    override val liveStatus: LiveStatus?
        get() = video.liveStatus

    override val playbackInfoBuilder: PlaybackInfo.Builder?
        get() = video.playbackInfoBuilder

    override val scheduledAt: Date?
        get() = video.scheduledAt

    override val shortDescription: String?
        get() = video.shortDescription

    override val siteId: Long?
        get() = video.siteId

    override val slug: String?
        get() = video.slug

    override val thumbnails: Thumbnails?
        get() = video.thumbnails

    override val trailer: Boolean
        get() = video.trailer

    override val updatedAt: Date?
        get() = video.updatedAt

    /**
     * This is not forced to true, unlike in toTemporaryVideo.
     */
    override val isLiveVideo: Boolean
        get() = video.isLiveVideo
}
