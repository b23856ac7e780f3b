/*
 * Cached videos, saved at once on the calling thread.
 */
package tv.vhx.api.client.local.video

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import io.reactivex.Single
import tv.vhx.api.models.video.Video

/** Cached videos. */
@Dao
interface VideoDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(video: Video)

    @Query("SELECT * FROM videos WHERE id = :id")
    fun get(id: Long): Single<Video>

    /**
     * Plain return value, so it blocks; null when the id is missing or the title is NULL.
     */
    @Query("SELECT title FROM videos WHERE id = :id")
    fun getTitle(id: Long): String?

    @Query("DELETE FROM videos")
    fun deleteAll()
}
