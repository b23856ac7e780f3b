/*
 * Exposes only clearing of the cached video files table.
 */
package tv.vhx.api.client.local.video.files

import androidx.room.Dao
import androidx.room.Query

/** Cached video files. */
@Dao
interface VideoFileDao {
    @Query("DELETE FROM video_files")
    fun deleteAll()
}
