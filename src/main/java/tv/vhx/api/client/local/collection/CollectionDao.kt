/*
 * Cached collections, keyed by id.
 */
package tv.vhx.api.client.local.collection

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import io.reactivex.Completable
import io.reactivex.Single
import tv.vhx.api.models.collection.Collection

/** Cached collections. */
@Dao
interface CollectionDao {
    /**
     * REPLACE overwrites a row with the same id; this overload writes at once on the calling
     * thread.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(collection: Collection)

    /**
     * Room runs this insert only when the Completable is subscribed.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(vararg collections: Collection): Completable

    /**
     * The Single fails with Room's empty-result error when no row has the id.
     */
    @Query("SELECT * FROM collections WHERE id = :id")
    fun get(id: Long): Single<Collection>

    @Query("SELECT analyticsTitle FROM collections WHERE id = :id")
    fun getAnalyticsTitle(id: Long): String?

    @Query("DELETE FROM collections")
    fun deleteAll()
}
