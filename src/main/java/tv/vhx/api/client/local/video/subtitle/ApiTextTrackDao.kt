/*
 * Text tracks of offline videos, saved with replace on key conflict and read per video.
 */
package tv.vhx.api.client.local.video.subtitle

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import io.reactivex.Single
import tv.vhx.api.models.video.ApiTextTrack

/** Text tracks of the offline videos (download status codes as [tv.vhx.api.models.video.DownloadStatus]). */
@Dao
interface ApiTextTrackDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(vararg apiTextTracks: ApiTextTrack)

    /**
     * Emits an empty list, not an error, when the video has no tracks.
     */
    @Query("SELECT * FROM api_text_tracks WHERE videoId = :videoId")
    fun getByOfflineVideoId(videoId: Long): Single<List<ApiTextTrack>>

    /**
     * Uses status code 1, the same code OfflineVideoDao.firstQueuedDownload selects on.
     */
    @Query("SELECT * FROM api_text_tracks WHERE downloadStatus = 1")
    fun getQueuedTextTracks(): Single<List<ApiTextTrack>>

    @Query("DELETE FROM api_text_tracks")
    fun deleteAll()
}
