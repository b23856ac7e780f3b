package tv.vhx.api.analytics.models

import com.google.gson.Gson

/** An analytics event that [tv.vhx.api.analytics.AnalyticsClient] enriches and hands to its integrations. */
abstract class AnalyticsEvent {
    abstract var siteId: Long?
    abstract var userEmail: String?
    abstract var deviceId: String?
    abstract var platformVersion: String?
    abstract val videoId: Long?
    abstract var videoTitle: String?
    abstract var collectionId: Long?
    abstract var collectionTitle: String?

    companion object {
        private val gson = Gson()

        /** The event of a map keyed by the event's field names, its kind told by "type"; null for another kind. */
        fun fromMap(map: Map<String, Any>): AnalyticsEvent? = when (map["type"]) {
            AnalyticsVideoEvent.TYPE -> AnalyticsVideoEvent::class.java
            AnalyticsPlatformEvent.TYPE -> AnalyticsPlatformEvent::class.java
            else -> null
        }?.let { gson.fromJson(gson.toJsonTree(map), it) }
    }
}
