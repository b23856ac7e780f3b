/*
 * Fills the legacy database file with one downloaded video, its play state and a downloaded
 * subtitle. It then runs the migration and checks that all three reach the offline content
 * database and that the legacy file is deleted. The migration reports its result through a
 * callback on another thread, so the test blocks on a latch before reading. It reads through the
 * `OfflineContentDatabase` instance held by the migration itself.
 */
package tv.vhx.api.client.local.legacy

import com.valrebex.player.core.TextTrack
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tv.vhx.api.client.local.LegacyVimeoOttDatabase
import tv.vhx.api.client.local.OfflineContentDatabase
import tv.vhx.api.models.video.DownloadStatus

@RunWith(RobolectricTestRunner::class)
class LegacyDatabaseMigrationTest {

    @Test
    fun aDownloadedVideoWithItsPlayStateAndSubtitleMovesToTheOfflineDatabase() {
        val context = RuntimeEnvironment.getApplication()
        // The rows are written with raw SQL against the legacy schema, and the handle is closed
        // before migrating so the migration finds the file free.
        LegacyVimeoOttDatabase.create(context).writableDatabase.apply {
            execSQL("INSERT INTO videos (id, videoTitle, slug, seconds, medium) VALUES (7, 'Pilot', 'pilot', 90, 'm.jpg')")
            // The stored path is under `/sdcard/Movies`, but the test expects
            // `/sdcard/Download/7.mp4` afterwards. The file name is kept and the directory is
            // rewritten. Status 8 is expected to come back as `DownloadStatus.COMPLETED`.
            execSQL("INSERT INTO offline_videos (id, path, status) VALUES (7, '/sdcard/Movies/7.mp4', 8)")
            execSQL("INSERT INTO play_states (videoId, timeCodeInSeconds, durationInSeconds, completed) VALUES (7, 42, 90, 0)")
            execSQL("INSERT INTO offline_subtitles (id, offlineVideoId, label, languageCode, kind, _linksvtt, vttDownloadStatus, vttPath) " +
                "VALUES (1, 7, 'English', 'en', 'subtitles', 'https://cdn.example/7.vtt', 8, '/subs/7.vtt')")
            close()
        }
        // `success` is written from the callback's thread. It is read only after `await` returns
        // true, and a timeout of 20 s fails the assertion as well.
        val done = CountDownLatch(1)
        var success = false
        LegacyDatabaseMigration.migrate { success = it; done.countDown() }
        assertTrue(done.await(20, TimeUnit.SECONDS) && success)

        // the database the migration holds: an earlier test's HomeActivity may have started it on that test's application
        val db = LegacyDatabaseMigration::class.java.getDeclaredField("offlineDb").apply { isAccessible = true }.get(null) as OfflineContentDatabase
        // Each query is deferred and run on the io scheduler, so it executes off the test thread,
        // and `blockingGet` waits for its result.
        val video = Single.defer { db.offlineVideos().get(7) }.subscribeOn(Schedulers.io()).blockingGet()
        // The offline video takes its title, slug and medium thumbnail from the legacy `videos`
        // row, and its path from `offline_videos`.
        assertEquals(listOf("Pilot", "pilot", "/sdcard/Download/7.mp4", "m.jpg"),
            listOf(video.title, video.slug, video.localUrl, video.thumbnails?.video16x9?.medium))
        assertEquals(DownloadStatus.COMPLETED, video.downloadStatus)
        assertEquals(42L, Single.defer { db.playStates().playStateSingle(7) }.subscribeOn(Schedulers.io()).blockingGet().timeCodeInSeconds)
        // `single()` also asserts that exactly one text track was migrated for video 7. The
        // subtitle keeps its raw status 8 and its local path, and its kind becomes the VTT mime
        // type.
        val track = Single.defer { db.apiTextTracks().getByOfflineVideoId(7) }.subscribeOn(Schedulers.io()).blockingGet().single()
        assertEquals(listOf<Any?>(TextTrack.MimeType.VTT, 8, "/subs/7.vtt"), listOf(track.sampleMimeType, track.downloadStatus, track.localUrl))
        // The legacy file `vimeo-ott.db` must be gone after a successful migration.
        assertFalse(context.getDatabasePath("vimeo-ott.db").exists())
    }
}
