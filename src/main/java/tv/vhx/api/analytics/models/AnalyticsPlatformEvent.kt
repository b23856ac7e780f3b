/*
 * Holds one app event with its user, device, screen and item fields; AnalyticsEvent.fromMap can
 * also build it through Gson from a map whose type is platform. New events use the primary
 * constructor, whose optional fields have defaults. The secondary constructor maps a legacy
 * platform_events row onto the same fields, leaving searchQuery null and the item fields at their
 * defaults. contextParent is @Transient, so Gson skips it in both directions, and id defaults to 0
 * for events that were not read from a table.
 */
package tv.vhx.api.analytics.models

import tv.vhx.api.analytics.AnalyticsItemType
import tv.vhx.ui.item.ContextParent

/** An app event (screen, search, purchase...) that [tv.vhx.api.analytics.AnalyticsClient] builds. */
class AnalyticsPlatformEvent(
    val event: String,
    val platform: Int,
    val userId: String?,
    override var userEmail: String?,
    override var deviceId: String?,
    val sessionId: String?,
    val deviceType: String?,
    val platformType: String?,
    override var platformVersion: String?,
    val screenName: String?,
    val product: Long,
    override var siteId: Long?,
    override val videoId: Long? = null,
    override var videoTitle: String? = null,
    override var collectionId: Long? = null,
    override var collectionTitle: String? = null,
    val createdAt: Long,
    val searchQuery: String?,
    val context: String? = null,
    val itemId: Long? = null,
    val itemType: AnalyticsItemType? = null,
    @Transient val contextParent: ContextParent? = null,
    val instance: Int? = null,
    val itemsTotal: Int? = null,
    val id: Long = 0,
    val type: String = TYPE
) : AnalyticsEvent() {

    /** The queued row of the legacy platform_events table. */
    constructor(
        id: Long, timestamp: Long, name: String, type: String, platformId: Int, userId: String, userEmail: String,
        deviceId: String, sessionId: String, device: String, platform: String, platformVersion: String,
        screenName: String, productId: Long, siteId: Long, videoId: Long, collectionId: Long
    ) : this(
        event = name, platform = platformId, userId = userId, userEmail = userEmail, deviceId = deviceId,
        sessionId = sessionId, deviceType = device, platformType = platform, platformVersion = platformVersion,
        screenName = screenName, product = productId, siteId = siteId, videoId = videoId,
        collectionId = collectionId, createdAt = timestamp, searchQuery = null, id = id, type = type
    )

    /**
     * TYPE is the value that AnalyticsEvent.fromMap matches against map["type"], and it is the
     * default of the type field.
     */
    companion object {
        const val TYPE = "platform"
    }
}
