/*
 * Holds one playback event. Every parameter has a default, so Kotlin also generates a no-argument
 * constructor for it. Flags such as isDrm are 0 or 1 Ints, matching the INTEGER columns of the
 * legacy video_events table.
 */
package tv.vhx.api.analytics.models

/** A playback event that the player has delivered (also the queued row of the legacy video_events table). */
class AnalyticsVideoEvent(
    val id: Long = 0,
    val timestamp: Long = 0,
    val name: String? = null,
    val type: String = TYPE,
    val platformId: Int = 0,
    val userId: String? = null,
    override var userEmail: String? = null,
    override var deviceId: String? = null,
    val sessionId: String? = null,
    val device: String? = null,
    val platform: String? = null,
    override var platformVersion: String? = null,
    val seconds: Int = 0,
    override val videoId: Long? = null,
    override var collectionId: Long? = null,
    val currentSrc: String? = null,
    val currentType: String? = null,
    val currentSubtitle: String? = null,
    val timecode: Int = 0,
    val duration: Int = 0,
    val isDrm: Int = 0,
    val isFullscreen: Int = 0,
    val isLive: Int = 0,
    val isTrailer: Int = 0,
    val isChromecast: Int = 0,
    val isAirplay: Int = 0,
    var productId: Long? = null,
    override var siteId: Long? = null,
    override var videoTitle: String? = null,
    override var collectionTitle: String? = null,
    var fromLiveEvent: Boolean = false
) : AnalyticsEvent() {

    /**
     * TYPE is matched by AnalyticsEvent.fromMap; FIRST_PLAY is the name that BigPictureIntegration
     * turns into a VideoPlayed event.
     */
    companion object {
        const val TYPE = "video"
        const val FIRST_PLAY = "firstplay"
    }
}
