package tv.vhx.api.client.local.analytics

import androidx.room.Entity
import androidx.room.PrimaryKey

/** An analytics event kept in the offline database until it is sent, as JSON ([type] is its class name). */
@Entity(tableName = "analytics_events")
class QueuedAnalyticsEvent(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val type: String,
    val json: String
)
