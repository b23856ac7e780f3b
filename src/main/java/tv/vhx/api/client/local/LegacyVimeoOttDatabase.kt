/*
 * Opens the former SQLite database at schema version 1, under the name kept in preferences or
 * under vimeo-ott.db when none is stored. onCreate issues only CREATE TABLE IF NOT EXISTS, so it
 * can run on an existing file without touching its data. onUpgrade reuses it and onDowngrade does
 * nothing, so opening does not fail on a version mismatch. create opens the database for writing
 * at once.
 */
package tv.vhx.api.client.local

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import tv.vhx.VHXApplication

/** The app's former SQLite database, with the tables and columns that the legacy migration reads. */
class LegacyVimeoOttDatabase private constructor(context: Context) :
    SQLiteOpenHelper(context, VHXApplication.preferences.getDatabaseName() ?: "vimeo-ott.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        // Builds 20 columns, one for each ratio and size, for example
        // "additional_aspect_ratio_16_6_large TEXT"; joinToString separates them with ", " inside
        // the videos definition.
        val thumbnails = listOf("1_1", "2_3", "16_6", "16_14").flatMap { ratio ->
            listOf("small", "medium", "large", "source", "blurred").map { "additional_aspect_ratio_${ratio}_$it TEXT" }
        }.joinToString()
        // Columns shared by video_events and platform_events. Together with screenName, they match
        // the parameters of the legacy AnalyticsPlatformEvent constructor.
        val event = "id INTEGER PRIMARY KEY, timestamp INTEGER, name TEXT, type TEXT, platformId INTEGER, userId TEXT, " +
            "userEmail TEXT, deviceId TEXT, sessionId TEXT, device TEXT, platform TEXT, platformVersion TEXT, " +
            "productId INTEGER, siteId INTEGER, videoId INTEGER, collectionId INTEGER"
        // Each entry is the rest of a CREATE TABLE statement: missing tables are added, and
        // existing tables are left as they are, columns included.
        listOf(
            "play_states (videoId INTEGER PRIMARY KEY, timeCodeInSeconds INTEGER, durationInSeconds INTEGER, platform TEXT, timestamp INTEGER, completed INTEGER)",
            "offline_videos (id INTEGER PRIMARY KEY, licenseUrl TEXT, offlineLicenseId BLOB, drmExpirationDate INTEGER, path TEXT, downloadId INTEGER, downloadOrder INTEGER, totalBytes INTEGER, currentBytes INTEGER, status INTEGER)",
            "videos (id INTEGER PRIMARY KEY, videoTitle TEXT, parentName TEXT, description TEXT, shortDescription TEXT, video_linksvideoPage TEXT, isCommentingEnabled INTEGER, seconds INTEGER, isFree INTEGER, slug TEXT, thumbnailUrl TEXT, small TEXT, medium TEXT, large TEXT, source TEXT, blurred TEXT, $thumbnails)",
            "offline_subtitles (id INTEGER PRIMARY KEY, offlineVideoId INTEGER, label TEXT, language TEXT, languageCode TEXT, kind TEXT, _linkssrt TEXT, _linksvtt TEXT, srtDownloadStatus INTEGER, vttDownloadStatus INTEGER, srtPath TEXT, vttPath TEXT)",
            "video_events ($event, seconds INTEGER, currentSrc TEXT, currentType TEXT, currentSubtitle TEXT, timecode INTEGER, duration INTEGER, isDrm INTEGER, isFullscreen INTEGER, isLive INTEGER, isTrailer INTEGER, isChromecast INTEGER, isAirplay INTEGER)",
            "platform_events ($event, screenName TEXT)",
            "cast_members (parentId INTEGER, actor TEXT, character TEXT)",
            "crew_members (parentId INTEGER, name TEXT, role TEXT)",
            "release_dates (parentId INTEGER, date INTEGER, location TEXT)",
            "video_ratings (parentId INTEGER, rating TEXT, location TEXT)",
            "genres (parentId INTEGER, name TEXT, keyword TEXT)",
            "tags (parentId INTEGER, name TEXT)"
        ).forEach { db.execSQL("CREATE TABLE IF NOT EXISTS $it") }
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = onCreate(db)

    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    companion object {
        /**
         * Reading writableDatabase opens the file and runs onCreate or onUpgrade now, rather than
         * on first use.
         */
        fun create(context: Context): LegacyVimeoOttDatabase = LegacyVimeoOttDatabase(context).apply { writableDatabase }
    }
}
