/*
 * Describes a catalog video through read-only properties. Ten of them have default getters that
 * return null or false, so an implementation overrides only what its source provides, while the
 * rest must be supplied. OttVideoInfo, for example, delegates everything to a wrapped video but
 * replaces playbackInfoBuilder.
 */
package com.valrebex.player.ott.models.video

import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.metadata.Metadata
import java.util.Date

/** A playable video of the OTT catalog. */
interface OttVideo : Item {
    val liveEventId: Long?
        get() = null
    val metadata: Metadata?
    val productIds: List<Long>?
    val isFree: Boolean
    val advertising: Advertising?
        get() = null
    val canonicalCollectionId: Long?
    val commentsEnabled: Boolean
    val contentType: ContentType?
        get() = null
    val customAdsUrl: String?
        get() = null
    val duration: Duration?
    val liveStatus: LiveStatus?
        get() = null
    val playbackInfoBuilder: PlaybackInfo.Builder?
        get() = null
    val scheduledAt: Date?
        get() = null
    val releaseDate: Date?
        get() = null
    val shortDescription: String?
    val slug: String?
    val trailer: Boolean
        get() = false
    val isLiveVideo: Boolean
        get() = false
}
