package tv.vhx.api.client.local.analytics

import androidx.room.Dao
import androidx.room.Insert
import tv.vhx.api.models.item.apiGson

/** Queues analytics events (video or platform) in the offline database. */
@Dao
abstract class AnalyticsEventDao {
    @Insert
    protected abstract fun insert(events: List<QueuedAnalyticsEvent>)

    fun save(vararg events: Any) = insert(events.map { QueuedAnalyticsEvent(type = it.javaClass.simpleName, json = apiGson().toJson(it)) })
}
