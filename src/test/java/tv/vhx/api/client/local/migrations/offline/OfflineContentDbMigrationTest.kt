package tv.vhx.api.client.local.migrations.offline

import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OfflineContentDbMigrationTest {

    @Test
    fun migrations1To3AddTheThumbnailColumnsAndKeepRows() {
        val callback = object : SupportSQLiteOpenHelper.Callback(1) {
            override fun onCreate(db: androidx.sqlite.db.SupportSQLiteDatabase) {
                db.execSQL("CREATE TABLE offline_videos (id INTEGER PRIMARY KEY, title TEXT)")
                db.execSQL("INSERT INTO offline_videos (id, title) VALUES (7, 'Pilot')")
            }
            override fun onUpgrade(db: androidx.sqlite.db.SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
        }
        val config = SupportSQLiteOpenHelper.Configuration.builder(RuntimeEnvironment.getApplication())
            .name(null).callback(callback).build()
        val db = FrameworkSQLiteOpenHelperFactory().create(config).writableDatabase

        OfflineContentDbMigration_1_to_2.migrate(db)
        OfflineContentDbMigration_2_to_3.migrate(db)

        val columns = db.query("PRAGMA table_info(offline_videos)").use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor.getString(1) else null }.toList()
        }
        assertTrue(columns.containsAll(listOf("thumbnails_2_3_featured_blurred", "thumbnails_12_5_logo_source", "thumbnails_16_14_extraLarge")))
        db.query("SELECT title FROM offline_videos WHERE id = 7").use { assertTrue(it.moveToFirst() && it.getString(0) == "Pilot") }
    }
}
