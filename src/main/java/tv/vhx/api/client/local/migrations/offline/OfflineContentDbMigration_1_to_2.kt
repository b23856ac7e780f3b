/*
 * Upgrades the offline content database schema from version 1 to 2 by adding five nullable TEXT
 * thumbnail columns to offline_videos.
 */
package tv.vhx.api.client.local.migrations.offline

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object OfflineContentDbMigration_1_to_2 : Migration(1, 2) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // SQLite adds one column per ALTER TABLE ADD COLUMN statement, so each column gets its own
        // statement, and existing rows get NULL.
        database.execSQL("ALTER TABLE offline_videos ADD COLUMN thumbnails_2_3_featured_small TEXT")
        database.execSQL("ALTER TABLE offline_videos ADD COLUMN thumbnails_2_3_featured_medium TEXT")
        database.execSQL("ALTER TABLE offline_videos ADD COLUMN thumbnails_2_3_featured_large TEXT")
        database.execSQL("ALTER TABLE offline_videos ADD COLUMN thumbnails_2_3_featured_source TEXT")
        database.execSQL("ALTER TABLE offline_videos ADD COLUMN thumbnails_2_3_featured_blurred TEXT")
    }
}
