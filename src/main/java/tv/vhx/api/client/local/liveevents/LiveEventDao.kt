/*
 * Cached live events, replaced on key conflict.
 */
package tv.vhx.api.client.local.liveevents

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import io.reactivex.Completable
import io.reactivex.Single
import tv.vhx.api.models.live.LiveEvent

/** Cached live events. */
@Dao
interface LiveEventDao {
    /**
     * Room performs the insert when the Completable is subscribed.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(vararg liveEvents: LiveEvent): Completable

    /**
     * The Single fails rather than emitting when no live event has the id.
     */
    @Query("SELECT * FROM live_events WHERE id = :id")
    fun get(id: Long): Single<LiveEvent>

    @Query("DELETE FROM live_events")
    fun deleteAll()
}
