/*
 * Upgrades the offline content schema from version 2 to 3 by adding eighteen nullable TEXT
 * thumbnail columns to each listed table, and offline_videos is the only one listed. It runs one
 * ALTER TABLE statement per column, table by table.
 */
package tv.vhx.api.client.local.migrations.offline

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object OfflineContentDbMigration_2_to_3 : Migration(2, 3) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // Any table added to this list also receives every column below.
        val tables = listOf("offline_videos")

        val columns = listOf(
            "thumbnails_16_9_background_small",
            "thumbnails_16_9_background_medium",
            "thumbnails_16_9_background_large",
            "thumbnails_16_9_background_extraLarge",
            "thumbnails_16_9_background_source",
            "thumbnails_16_9_background_blurred",
            "thumbnails_12_5_logo_small",
            "thumbnails_12_5_logo_medium",
            "thumbnails_12_5_logo_large",
            "thumbnails_12_5_logo_extraLarge",
            "thumbnails_12_5_logo_source",
            "thumbnails_12_5_logo_blurred",
            "thumbnails_16_9_extraLarge",
            "thumbnails_1_1_extraLarge",
            "thumbnails_2_3_extraLarge",
            "thumbnails_16_6_extraLarge",
            "thumbnails_16_14_extraLarge",
            "thumbnails_2_3_featured_extraLarge"
        )

        // A column that already exists makes execSQL throw, and that fails the migration.
        tables.forEach { tableName ->
            columns.forEach { columnName ->
                database.execSQL("ALTER TABLE $tableName ADD COLUMN $columnName TEXT")
            }
        }
    }
}
