/*
 * Keeps the download queue of offline videos: rows are ordered by downloadOrder, and status,
 * progress, license and file path are updated in place by id. A new video takes
 * getNextDownloadOrder, so the queue reads oldest first, and the first-waiting and first-queued
 * queries pick the next one. Reads come as one-shot Singles or as LiveData, Flow or Flowable that
 * re-emit when the table changes.
 */
package tv.vhx.api.client.local.video

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import io.reactivex.Flowable
import io.reactivex.Single
import kotlinx.coroutines.flow.Flow
import tv.vhx.api.models.video.OfflineVideo

/** Videos kept for offline playback; statuses are [tv.vhx.api.models.video.DownloadStatus] codes. */
@Dao
interface OfflineVideoDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(vararg offlineVideos: OfflineVideo)

    /**
     * Update and Delete match the row by primary key and change nothing when it is absent.
     */
    @Update
    fun update(offlineVideo: OfflineVideo)

    @Delete
    fun delete(offlineVideo: OfflineVideo)

    @Query("DELETE FROM offline_videos WHERE id = :id")
    suspend fun delete(id: Long)

    @Query("DELETE FROM offline_videos")
    fun deleteAll()

    @Query("SELECT * FROM offline_videos ORDER BY downloadOrder")
    fun all(): Single<List<OfflineVideo>>

    @Query("SELECT * FROM offline_videos ORDER BY downloadOrder")
    fun allAsLiveData(): LiveData<List<OfflineVideo>>

    @Query("SELECT * FROM offline_videos ORDER BY downloadOrder")
    fun allAsFlow(): Flow<List<OfflineVideo>>

    @Query("SELECT * FROM offline_videos WHERE id = :id")
    fun getAsFlowable(id: Long): Flowable<OfflineVideo>

    @Query("SELECT * FROM offline_videos WHERE id = :id")
    fun get(id: Long): Single<OfflineVideo>

    @Query("SELECT COUNT(*) > 0 FROM offline_videos WHERE id = :id")
    fun has(id: Long): Single<Boolean>

    /**
     * Matches status 8, the code completedDownloads selects and notCompletedDownloads excludes.
     */
    @Query("SELECT COUNT(*) > 0 FROM offline_videos WHERE id = :id AND downloadStatus = 8")
    fun hasCompleted(id: Long): Single<Boolean>

    /**
     * LIMIT 1 after ORDER BY gives the lowest downloadOrder; the Single fails when no row has the
     * status.
     */
    @Query("SELECT * FROM offline_videos WHERE downloadStatus = 4 ORDER BY downloadOrder LIMIT 1")
    fun firstWaitingConnectionDownload(): Single<OfflineVideo>

    @Query("SELECT * FROM offline_videos WHERE downloadStatus = 1 ORDER BY downloadOrder LIMIT 1")
    fun firstQueuedDownload(): Single<OfflineVideo>

    @Query("SELECT COUNT(*) FROM offline_videos WHERE downloadStatus = 2")
    fun countRunningDownloads(): Int

    @Query("SELECT * FROM offline_videos WHERE downloadStatus = 8 ORDER BY downloadOrder")
    suspend fun completedDownloads(): List<OfflineVideo>

    @Query("SELECT * FROM offline_videos WHERE downloadStatus != 8 ORDER BY downloadOrder")
    fun notCompletedDownloads(): Single<List<OfflineVideo>>

    @Query("SELECT COUNT(*) FROM offline_videos")
    fun count(): Single<Int>

    /**
     * An empty table gives IFNULL(NULL, 0) + 1 = 1; with a highest order of 5 it gives 6.
     */
    @Query("SELECT IFNULL(MAX(downloadOrder), 0) + 1 FROM offline_videos")
    suspend fun getNextDownloadOrder(): Int

    /**
     * Sets status and both byte counts in one statement; an unknown id changes nothing.
     */
    @Query("UPDATE offline_videos SET downloadStatus = :status, currentBytes = :currentBytes, totalBytes = :totalBytes WHERE id = :id")
    fun updateDownload(id: Long, status: Int, currentBytes: Long, totalBytes: Long)

    @Query("UPDATE offline_videos SET downloadStatus = :status WHERE id = :id")
    fun updateStatus(id: Long, status: Int)

    /**
     * The expiration date is a raw Long and the license id raw bytes, both written as given.
     */
    @Query("UPDATE offline_videos SET licenseUrl = :licenseUrl, drmExpirationDate = :expirationDate, offlineLicenseId = :offlineLicenseId WHERE id = :id")
    fun updateLicense(id: Long, licenseUrl: String?, expirationDate: Long, offlineLicenseId: ByteArray?)

    @Query("UPDATE offline_videos SET localUrl = :path WHERE id = :id")
    fun updatePath(id: Long, path: String)
}
