/*
 * Builds a version 1 offline content database by creating today's schema, saving one row and
 * dropping the columns that later migrations add. It then reopens the file through
 * `OfflineContentDatabase.create` so the migrations to version 3 run, and checks that the row is
 * still readable.
 */
package tv.vhx.api.client.local.migrations.offline

import android.database.sqlite.SQLiteDatabase
import com.valrebex.player.ott.models.Thumbnail
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tv.vhx.api.client.local.OfflineContentDatabase
import tv.vhx.api.models.ThumbnailsImp
import tv.vhx.api.models.video.OfflineVideo

@RunWith(RobolectricTestRunner::class)
class OfflineContentDbMigrationTest {

    /**
     * Runs `block` on the io scheduler and waits for its value, so database work stays off the
     * test thread.
     */
    private fun <T> io(block: () -> T): T = Single.fromCallable(block).subscribeOn(Schedulers.io()).blockingGet()

    @Test
    fun aVersion1DatabaseOpensAtVersion3WithItsRows() {
        val context = RuntimeEnvironment.getApplication()
        // A version 1 file: today's schema without the columns that migrations 1->2 and 2->3 add.
        io {
            // Creating and closing the database writes a current-schema file with one video that
            // has a medium 16:9 thumbnail.
            OfflineContentDatabase.create(context).apply {
                offlineVideos().save(OfflineVideo(7, "Pilot", thumbnails = ThumbnailsImp(video16x9 = Thumbnail(medium = "m.jpg"))))
                close()
            }
        }
        // Matches the added columns: any `thumbnails_2_3_featured_`, `thumbnails_16_9_background_`
        // or `thumbnails_12_5_logo_` column, and any column ending in `_extraLarge`.
        val added = Regex("thumbnails_(2_3_featured|16_9_background|12_5_logo)_.*|.*_extraLarge")
        // The file is opened directly through the platform SQLite API, below the database class,
        // so its schema and version can be edited by hand.
        SQLiteDatabase.openDatabase(context.getDatabasePath(OfflineContentDatabase.NAME).path, null, 0).use { db ->
            val columns = db.rawQuery("PRAGMA table_info(offline_videos)", null).use { c ->
                generateSequence { if (c.moveToNext()) c.getString(1) else null }.toList()
            }
            columns.filter { added.matches(it) }.forEach { db.execSQL("ALTER TABLE offline_videos DROP COLUMN $it") }
            // The count comes from the column list read before the drops. Expecting 23 catches a
            // pattern that matches too few or too many columns.
            assertEquals(23, columns.count { added.matches(it) })
            // Setting the version to 1 makes the next open run every migration from 1 upward over
            // the trimmed table.
            db.version = 1
        }

        // The reopen performs the migrations. A failed migration would throw here, before the
        // title and thumbnail are checked.
        val video = io { OfflineContentDatabase.create(context).offlineVideos().get(7).blockingGet() }

        assertEquals("Pilot", video.title)
        assertEquals("m.jpg", video.thumbnails?.video16x9?.medium)
    }
}
