/*
 * Declares the Room database of data kept on the device, at schema version 3 with no schema
 * export. Room generates the DAOs. create registers the 1→2 and 2→3 migrations so that an older
 * file is upgraded step by step. Both event getters return the same DAO, because the one
 * QueuedAnalyticsEvent entity holds both video and platform events.
 */
package tv.vhx.api.client.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import tv.vhx.api.client.local.analytics.AnalyticsEventDao
import tv.vhx.api.client.local.analytics.QueuedAnalyticsEvent
import tv.vhx.api.client.local.migrations.offline.OfflineContentDbMigration_1_to_2
import tv.vhx.api.client.local.migrations.offline.OfflineContentDbMigration_2_to_3
import tv.vhx.api.client.local.video.OfflineVideoDao
import tv.vhx.api.client.local.video.playstate.PlayStateDao
import tv.vhx.api.client.local.video.subtitle.ApiTextTrackDao
import tv.vhx.api.models.video.ApiTextTrack
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.api.models.video.playstate.PlayState

/** What must survive without network: play states, offline videos, their text tracks, queued analytics events. */
@Database(
    entities = [PlayState::class, OfflineVideo::class, ApiTextTrack::class, QueuedAnalyticsEvent::class],
    version = 3,
    exportSchema = false
)
/**
 * RoomConverters lets the entities store dates, durations, metadata, lists and download statuses.
 */
@TypeConverters(RoomConverters::class)
abstract class OfflineContentDatabase : RoomDatabase() {
    abstract fun playStates(): PlayStateDao
    abstract fun offlineVideos(): OfflineVideoDao
    abstract fun apiTextTracks(): ApiTextTrackDao
    abstract fun analyticsVideoEvents(): AnalyticsEventDao
    fun analyticsPlatformEvents(): AnalyticsEventDao = analyticsVideoEvents()

    companion object {
        const val NAME = "offline-content.db"

        // Each call builds a new Room instance over the same file.
        fun create(context: Context): OfflineContentDatabase =
            Room.databaseBuilder(context, OfflineContentDatabase::class.java, NAME)
                .addMigrations(OfflineContentDbMigration_1_to_2, OfflineContentDbMigration_2_to_3)
                .build()
    }
}
