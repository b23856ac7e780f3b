/*
 * Copies a legacy SQLite database file into the newer offline-content database, then deletes the
 * legacy file. migrate checks that the file exists and starts a background thread. That thread
 * opens the file read-write and runs migrateOfflineContent inside one runInTransaction on
 * offlineDb. If an attempt fails, migrate is called again with one fewer retry, until the callback
 * reports false. migrateOfflineContent first fills the per-video metadata fields from six tables,
 * then copies play states, offline videos, subtitles and two analytics event tables, and the video
 * step reads those fields. Each copy resolves column indexes once on the first row, maps every row
 * through the safeGet helpers, and saves all rows in one call.
 */
package tv.vhx.api.client.local.legacy

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Environment
import com.valrebex.player.core.TextTrack
import com.valrebex.player.ott.models.Thumbnail
import com.valrebex.player.ott.models.video.Duration
import com.valrebex.player.ott.models.video.metadata.CastMember
import com.valrebex.player.ott.models.video.metadata.CrewMember
import com.valrebex.player.ott.models.video.metadata.Genre
import com.valrebex.player.ott.models.video.metadata.Metadata
import com.valrebex.player.ott.models.video.metadata.Rating
import com.valrebex.player.ott.models.video.metadata.ReleaseDate
import com.valrebex.player.ott.models.video.metadata.Tag
import java.util.ArrayList
import java.util.HashMap
import kotlin.concurrent.thread
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.models.AnalyticsPlatformEvent
import tv.vhx.api.analytics.models.AnalyticsVideoEvent
import tv.vhx.api.client.local.LegacyVimeoOttDatabase
import tv.vhx.api.models.ThumbnailsImp
import tv.vhx.api.models.video.ApiTextTrack
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.api.models.video.playstate.PlayState
import tv.vhx.extension.debugLog

/**
 * A singleton whose metadata fields are shared by every call, so migrateOfflineContent must not
 * run on two threads at once or each would overwrite the other's maps.
 */
object LegacyDatabaseMigration {

    /**
     * Total number of attempts, counting the first. With the default, a failing chain runs
     * migrate(5), migrate(4), migrate(3), migrate(2) and migrate(1), and only the last of these
     * reports false instead of retrying.
     */
    private const val DEFAULT_RETRY_COUNT = 5
    /**
     * Java thread priority runs from 1 to 10, with 5 as normal, so the migration thread is
     * scheduled above normal priority.
     */
    private const val THREAD_PRIORITY = 7
    
    /**
     * Destination database, read once when this object is first initialized. Every copy step saves
     * through its accessors, and migrate wraps the whole copy in its runInTransaction.
     */
    private val offlineDb = VHXApplication.offlineContentDatabase

    /**
     * Per-video lookup tables keyed by the legacy parentId, which the collect queries restrict to
     * offline video ids. They are filled at the start of migrateOfflineContent and read by
     * migrateOfflineVideos. Nothing clears them afterwards, so they keep the last run's data in
     * memory.
     */
    private var castMembers: Map<Long, Set<CastMember>> = emptyMap()
    private var crewMembers: Map<Long, Set<CrewMember>> = emptyMap()
    private var releaseDates: Map<Long, Set<ReleaseDate>> = emptyMap()
    private var ratings: Map<Long, Set<Rating>> = emptyMap()
    private var genres: Map<Long, Set<Genre>> = emptyMap()
    private var tags: Map<Long, Set<Tag>> = emptyMap()

    /**
     * Runs asynchronously: it returns at once and reports through callback on the migration
     * thread, never on the caller's thread. retries counts the attempts left, including this one.
     * When the legacy file does not exist, nothing runs and callback is not invoked at all, so a
     * caller must not wait on it unconditionally.
     */
    fun migrate(
        retries: Int = DEFAULT_RETRY_COUNT,
        callback: (success: Boolean) -> Unit = {},
    ) {
        // Check if VimeoOttDatabase exists before considering migration.
        val oldDatabaseFileName = VHXApplication.preferences.getDatabaseName() ?: "vimeo-ott.db"
        // getDatabasePath only builds a path. The file's existence is the only signal that a
        // migration is still pending, because a successful run deletes it.
        if (!VHXApplication.context.getDatabasePath(oldDatabaseFileName).exists()) return

        debugLog("[MIGRATION] - INFO: Starting VimeoOttDatabase migration to Room database...")

        val context = VHXApplication.context
        // Captured by the thread below, so it guards this call only. Each attempt reaches either
        // the success branch or one of the failure branches. An attempt that hands off to a retry
        // does not report, so the caller hears once at the end of a chain that succeeds or runs
        // out of retries.
        var executed = false

        // Open and immediately close the legacy database before reading from it.
        LegacyVimeoOttDatabase.create(context).run {
            close()
        }
        // kotlin.concurrent.thread starts the thread immediately. Everything inside runs off the
        // calling thread, including the retry call and the callback.
        thread(
            name = "LegacyDatabaseMigrationThread",
            priority = THREAD_PRIORITY,
        ) {
            try {
                // A second, raw connection to the same file. use closes it whether the copy
                // succeeds or throws, and this must happen before the file is deleted below.
                SQLiteDatabase.openDatabase(
                    context.getDatabasePath(oldDatabaseFileName).absolutePath,
                    null,
                    SQLiteDatabase.OPEN_READWRITE,
                ).use { sqliteDb ->
                    offlineDb.runInTransaction {
                        // An exception thrown inside the block rolls the transaction back and
                        // escapes to the catch below. Only migrateOfflineVideos lets its errors
                        // out of migrateOfflineContent. The other steps log and continue, so their
                        // failures never cause a rollback or a retry.
                        migrateOfflineContent(sqliteDb)
                    }
                }
                // Reached only after the transaction returned normally and the connection closed.
                // deleteDatabase also removes SQLite's journal and WAL side files, so the
                // existence check at the top of migrate skips every later call.
                SQLiteDatabase.deleteDatabase(context.getDatabasePath(oldDatabaseFileName))
                debugLog("[MIGRATION] - Migration complete.")

                if (!executed) {
                    executed = true
                    // Success is reported on the background thread, so a callback that touches UI
                    // must switch threads itself.
                    callback(true)
                }
            } catch (e: Exception) {
                debugLog("Failed to run data migration", e)

                // Each retry re-checks the file, repeats the open-and-close step and starts a
                // fresh thread, with no delay between attempts. The failing thread ends after this
                // call returns.
                if (retries > 1) {
                    migrate(retries - 1, callback)
                } else if (!executed) {
                    executed = true
                    callback(false)
                }
            }
        }

    }

    /**
     * Synchronous entry point that works on any open legacy connection and runs on the caller's
     * thread. migrate calls it inside a transaction on offlineDb.
     */
    internal fun migrateOfflineContent(database: SQLiteDatabase) {
        // Each collect result replaces its field instead of merging into it, so a retry starts
        // from fresh maps. A collect that fails partway still returns what it gathered, possibly
        // an empty map.
        castMembers = collectCastMembers(database)
        crewMembers = collectCrewMembers(database)
        releaseDates = collectReleaseDates(database)
        ratings = collectVideoRatings(database)
        genres = collectGenres(database)
        tags = collectTags(database)

        // The steps after the metadata run in this fixed order. A failure in migrateOfflineVideos
        // stops the subtitle and analytics steps and propagates to the caller. A failure in any
        // other step is logged, and the next step still runs.
        migratePlayStates(database)
        migrateOfflineVideos(database)
        migrateOfflineSubtitles(database)
        // The analytics steps run last and only log their errors. Analytics rows that fail to copy
        // therefore never prevent the commit or the deletion of the legacy file.
        migrateAnalyticsVideoEvents(database)
        migrateAnalyticsPlatformEvents(database)
    }

    /**
     * Generic form of the per-table copy loop. It runs the query, which by default selects every
     * row of tableName, and asks mapTables for the column indexes once the cursor is on the first
     * row. It then converts each row with instanceCreator and hands the whole list to save in one
     * call. Errors are logged and swallowed, and an empty result only logs.
     */
    private inline fun <T> migrateTable(
        database: SQLiteDatabase,
        tableName: String,
        cursor: Cursor = database.rawQuery("SELECT * FROM $tableName", null),
        mapTables: (Cursor) -> Map<String, Int>,
        instanceCreator: (Cursor, columns: Map<String, Int>) -> T,
        save: (List<T>) -> Unit
    ) {
        try {
            if (cursor.moveToFirst()) {
                val columns = mapTables(cursor)
                // cursor.count gives the exact row count, so the list never grows while rows are
                // collected.
                val rows = ArrayList<T>(cursor.count)

                // A do-while loop, because moveToFirst has already placed the cursor on the first
                // row. A loop that began with moveToNext would skip that row.
                do {
                    val item = instanceCreator.invoke(cursor, columns)
                    rows.add(item)
                } while (cursor.moveToNext())

                // save is never called with an empty list, because an empty result takes the else
                // branch below.
                save.invoke(rows)
            } else {
                database.debugLog("Empty table $tableName")
            }
        } catch (e: Exception) {
            database.debugLog("Failed to migrate $tableName", e)
        } finally {
            // The cursor is closed here even when the caller passed it in, so ownership passes to
            // this function and the caller must not use it afterwards.
            cursor.close()
        }
    }

    /**
     * Copies every legacy play-position row as stored. Absent columns become 0, an empty string or
     * false through the safeGet helpers. This is the only save that calls blockingAwait, so it
     * waits until the returned completion finishes before the video step begins. Errors are logged
     * only.
     */
    private fun migratePlayStates(database: SQLiteDatabase) {
        val cursor = database.rawQuery("SELECT * FROM play_states", null)
        try {
            if (cursor.moveToFirst()) {
                // Indexes are looked up once, after moveToFirst, instead of on every row.
                // getColumnIndex returns -1 for a column the query did not produce, and the
                // safeGet helpers turn that into their default.
                val columns = mapOf(
                    "videoId" to cursor.getColumnIndex("videoId"),
                    "timeCodeInSeconds" to cursor.getColumnIndex("timeCodeInSeconds"),
                    "durationInSeconds" to cursor.getColumnIndex("durationInSeconds"),
                    "platform" to cursor.getColumnIndex("platform"),
                    "timestamp" to cursor.getColumnIndex("timestamp"),
                    "completed" to cursor.getColumnIndex("completed")
                )
                val rows = ArrayList<PlayState>(cursor.count)

                do {
                    val entity = PlayState(
                        videoId = cursor.safeGetLong(columns["videoId"]),
                        timeCodeInSeconds = cursor.safeGetLong(columns["timeCodeInSeconds"]),
                        durationInSeconds = cursor.safeGetLong(columns["durationInSeconds"]),
                        platform = cursor.safeGetString(columns["platform"]),
                        timestamp = cursor.safeGetLong(columns["timestamp"]),
                        completed = cursor.safeGetBoolean(columns["completed"])
                    )

                    rows.add(entity)
                } while (cursor.moveToNext())


                // The spread operator passes the whole table as varargs in one call. blockingAwait
                // rethrows a save error here, and the catch below logs it without stopping the
                // migration.
                offlineDb.playStates().save(*rows.toTypedArray()).blockingAwait()
            } else {
                database.debugLog("Empty table play_states")
            }
        } catch (e: Exception) {
            database.debugLog("Failed to migrate play_states", e)
        } finally {
            cursor.close()
        }
    }


    /**
     * Builds one OfflineVideo for each legacy download by joining its offline_videos row with the
     * matching videos row, then adds metadata from the maps collected earlier. Only ids present in
     * both tables survive the inner join. This is the one copy step that rethrows, so any failure
     * here aborts migrateOfflineContent, ends migrate's transaction with an exception and uses up
     * an attempt.
     */
    private fun migrateOfflineVideos(database: SQLiteDatabase) {
        // Aliasing offline_videos.status gives it a unique name, so getColumnIndex cannot pick up
        // a same-named column that SELECT * brings in from videos.
        val cursor = database.rawQuery("""
                    SELECT offline_videos.status as status_offline_video, * FROM 
                    offline_videos INNER JOIN videos ON offline_videos.id = videos.id
                """, null)
        try {
            if (cursor.moveToFirst()) {
                // Keys are the names used below, and values are the legacy column indexes. Several
                // legacy names differ from their keys: title comes from videoTitle,
                // durationInSeconds from seconds, pageUrl from video_linksvideoPage, and the 16:9
                // thumbnails from the plain small, medium, large, source and blurred columns.
                val columns = mapOf(
                    "id" to cursor.getColumnIndex("id"),
                    "title" to cursor.getColumnIndex("videoTitle"),
                    "parentName" to cursor.getColumnIndex("parentName"),
                    "licenseUrl" to cursor.getColumnIndex("licenseUrl"),
                    "offlineLicenseId" to cursor.getColumnIndex("offlineLicenseId"),
                    "drmExpirationDate" to cursor.getColumnIndex("drmExpirationDate"),
                    "path" to cursor.getColumnIndex("path"),
                    "downloadId" to cursor.getColumnIndex("downloadId"),
                    "downloadOrder" to cursor.getColumnIndex("downloadOrder"),
                    "totalBytes" to cursor.getColumnIndex("totalBytes"),
                    "currentBytes" to cursor.getColumnIndex("currentBytes"),
                    "status" to cursor.getColumnIndex("status_offline_video"),
                    "description" to cursor.getColumnIndex("description"),
                    "shortDescription" to cursor.getColumnIndex("shortDescription"),
                    "pageUrl" to cursor.getColumnIndex("video_linksvideoPage"),
                    "commentsEnabled" to cursor.getColumnIndex("isCommentingEnabled"),
                    "durationInSeconds" to cursor.getColumnIndex("seconds"),
                    "isFree" to cursor.getColumnIndex("isFree"),
                    "slug" to cursor.getColumnIndex("slug"),
                    "thumbnailUrl" to cursor.getColumnIndex("thumbnailUrl"),
                    "thumbnails_16_9_small" to cursor.getColumnIndex("small"),
                    "thumbnails_16_9_medium" to cursor.getColumnIndex("medium"),
                    "thumbnails_16_9_large" to cursor.getColumnIndex("large"),
                    "thumbnails_16_9_source" to cursor.getColumnIndex("source"),
                    "thumbnails_16_9_blurred" to cursor.getColumnIndex("blurred"),
                    "thumbnails_1_1_small" to cursor.getColumnIndex("additional_aspect_ratio_1_1_small"),
                    "thumbnails_1_1_medium" to cursor.getColumnIndex("additional_aspect_ratio_1_1_medium"),
                    "thumbnails_1_1_large" to cursor.getColumnIndex("additional_aspect_ratio_1_1_large"),
                    "thumbnails_1_1_source" to cursor.getColumnIndex("additional_aspect_ratio_1_1_source"),
                    "thumbnails_1_1_blurred" to cursor.getColumnIndex("additional_aspect_ratio_1_1_blurred"),
                    "thumbnails_2_3_small" to cursor.getColumnIndex("additional_aspect_ratio_2_3_small"),
                    "thumbnails_2_3_medium" to cursor.getColumnIndex("additional_aspect_ratio_2_3_medium"),
                    "thumbnails_2_3_large" to cursor.getColumnIndex("additional_aspect_ratio_2_3_large"),
                    "thumbnails_2_3_source" to cursor.getColumnIndex("additional_aspect_ratio_2_3_source"),
                    "thumbnails_2_3_blurred" to cursor.getColumnIndex("additional_aspect_ratio_2_3_blurred"),
                    "thumbnails_16_6_small" to cursor.getColumnIndex("additional_aspect_ratio_16_6_small"),
                    "thumbnails_16_6_medium" to cursor.getColumnIndex("additional_aspect_ratio_16_6_medium"),
                    "thumbnails_16_6_large" to cursor.getColumnIndex("additional_aspect_ratio_16_6_large"),
                    "thumbnails_16_6_source" to cursor.getColumnIndex("additional_aspect_ratio_16_6_source"),
                    "thumbnails_16_6_blurred" to cursor.getColumnIndex("additional_aspect_ratio_16_6_blurred"),
                    "thumbnails_16_14_small" to cursor.getColumnIndex("additional_aspect_ratio_16_14_small"),
                    "thumbnails_16_14_medium" to cursor.getColumnIndex("additional_aspect_ratio_16_14_medium"),
                    "thumbnails_16_14_large" to cursor.getColumnIndex("additional_aspect_ratio_16_14_large"),
                    "thumbnails_16_14_source" to cursor.getColumnIndex("additional_aspect_ratio_16_14_source"),
                    "thumbnails_16_14_blurred" to cursor.getColumnIndex("additional_aspect_ratio_16_14_blurred")
                )
                // All videos are built in memory before the single save, so memory use grows with
                // the size of the join.
                val rows = ArrayList<OfflineVideo>(cursor.count)

                do {

                    // This id is both the new entity's key and the lookup key into every metadata
                    // map.
                    val id = cursor.safeGetLong(columns["id"])

                    // Each list is null, not empty, when its map has no entry for this id. That
                    // happens for a video with no rows in that table, or when the collect step
                    // failed before reaching it. mutableSetOf keeps insertion order, so each list
                    // follows the cursor order in which its entries were first seen.
                    val metadata = Metadata(
                        castMembers = castMembers[id]?.toList(),
                        crewMembers = crewMembers[id]?.toList(),
                        tags = tags[id]?.toList(),
                        genres = genres[id]?.toList(),
                        releaseDates = releaseDates[id]?.toList(),
                        ratings = ratings[id]?.toList()
                    )

                    // Absent columns fall back per field: strings become empty and numbers become
                    // 0. localUrl replaces the first literal occurrence of the Movies directory
                    // name with the Download one, so /sdcard/Movies/42.mp4 becomes
                    // /sdcard/Download/42.mp4, and a path without it is kept unchanged.
                    // downloadStatus becomes QUEUED when fromCode returns null. The medium 16:9
                    // thumbnail uses thumbnailUrl as its default when its own value is null or
                    // absent, while the other thumbnail slots default to empty strings.
                    // textTrackIds and downloadTimestamp start empty and at 0.
                    val entity = OfflineVideo(
                        id = id,
                        title = cursor.safeGetString(columns["title"]),
                        parentName = cursor.safeGetString(columns["parentName"]),
                        licenseUrl = cursor.safeGetString(columns["licenseUrl"]),
                        offlineLicenseId = cursor.safeGetBlob(columns["offlineLicenseId"]),
                        drmExpirationDate = cursor.safeGetLong(columns["drmExpirationDate"]),
                        localUrl = cursor.safeGetString(columns["path"]).replaceFirst(
                            Environment.DIRECTORY_MOVIES,
                            Environment.DIRECTORY_DOWNLOADS
                        ),
                        localSourceId = cursor.safeGetLong(columns["downloadId"]),
                        downloadOrder = cursor.safeGetInt(columns["downloadOrder"]),
                        totalBytes = cursor.safeGetLong(columns["totalBytes"]),
                        currentBytes = cursor.safeGetLong(columns["currentBytes"]),
                        downloadStatus = DownloadStatus.fromCode(cursor.safeGetInt(columns["status"]))
                            ?: DownloadStatus.QUEUED,
                        duration = Duration(cursor.safeGetLong(columns["durationInSeconds"])),
                        description = cursor.safeGetString(columns["description"]),
                        shortDescription = cursor.safeGetString(columns["shortDescription"]),
                        linkVideoPage = cursor.safeGetString(columns["pageUrl"]),
                        isCommentingEnabled = cursor.safeGetBoolean(columns["commentsEnabled"]),
                        isFree = cursor.safeGetBoolean(columns["isFree"]),
                        slug = cursor.safeGetString(columns["slug"]),
                        metadata = metadata,
                        textTrackIds = emptyList(),
                        downloadTimestamp = 0L,
                        thumbnails = ThumbnailsImp(
                            video16x9 = Thumbnail(
                                cursor.safeGetString(columns["thumbnails_16_9_small"]),
                                cursor.safeGetString(
                                    columns["thumbnails_16_9_medium"],
                                    cursor.safeGetString(columns["thumbnailUrl"])
                                ),
                                cursor.safeGetString(columns["thumbnails_16_9_large"]),
                                source = cursor.safeGetString(columns["thumbnails_16_9_source"]),
                                blurred = cursor.safeGetString(columns["thumbnails_16_9_blurred"])
                            ),
                            video1x1 = Thumbnail(
                                cursor.safeGetString(columns["thumbnails_1_1_small"]),
                                cursor.safeGetString(columns["thumbnails_1_1_medium"]),
                                cursor.safeGetString(columns["thumbnails_1_1_large"]),
                                source = cursor.safeGetString(columns["thumbnails_1_1_source"]),
                                blurred = cursor.safeGetString(columns["thumbnails_1_1_blurred"])
                            ),
                            video2x3 = Thumbnail(
                                cursor.safeGetString(columns["thumbnails_2_3_small"]),
                                cursor.safeGetString(columns["thumbnails_2_3_medium"]),
                                cursor.safeGetString(columns["thumbnails_2_3_large"]),
                                source = cursor.safeGetString(columns["thumbnails_2_3_source"]),
                                blurred = cursor.safeGetString(columns["thumbnails_2_3_blurred"])
                            ),
                            video16x6 = Thumbnail(
                                cursor.safeGetString(columns["thumbnails_16_6_small"]),
                                cursor.safeGetString(columns["thumbnails_16_6_medium"]),
                                cursor.safeGetString(columns["thumbnails_16_6_large"]),
                                source = cursor.safeGetString(columns["thumbnails_16_6_source"]),
                                blurred = cursor.safeGetString(columns["thumbnails_16_6_blurred"])
                            ),
                            video16x14 = Thumbnail(
                                cursor.safeGetString(columns["thumbnails_16_14_small"]),
                                cursor.safeGetString(columns["thumbnails_16_14_medium"]),
                                cursor.safeGetString(columns["thumbnails_16_14_large"]),
                                source = cursor.safeGetString(columns["thumbnails_16_14_source"]),
                                blurred = cursor.safeGetString(columns["thumbnails_16_14_blurred"])
                            )
                        )
                    )

                    rows.add(entity)

                } while (cursor.moveToNext())

                // All rows are saved in one call, and no blockingAwait is applied here. An
                // exception thrown by the save reaches the catch below and is rethrown.
                offlineDb.offlineVideos().save(*rows.toTypedArray())
            } else {
                database.debugLog("Empty table offline_videos")
            }
        } catch (e: Exception) {
            database.debugLog("Failed to migrate offline_videos", e)
            // Rethrowing is what turns a video copy failure into a failed transaction and a retry
            // in migrate. The finally block still closes the cursor before the exception leaves
            // this function.
            throw e
        } finally {
            cursor.close()
        }
    }

    /**
     * Turns each legacy subtitle row whose offline video exists into one ApiTextTrack, preferring
     * the VTT link and falling back to SRT. The chosen format decides which download status and
     * local path columns are read. Tracks left with no remote URL are dropped before saving, and
     * errors are logged and swallowed.
     */
    @Suppress("DEPRECATION")
    private fun migrateOfflineSubtitles(database: SQLiteDatabase) {
        // offline_subtitles.id is aliased because SELECT * also brings in offline_videos.id, and a
        // lookup on the bare name could return either column.
        val cursor = database.rawQuery("""
                    SELECT
                     offline_subtitles.id as id_offline_sub, *                     
                     FROM offline_subtitles INNER JOIN offline_videos ON offline_videos.id = offlineVideoId
                """, null)
        try {
            if (cursor.moveToFirst()) {
                val columns = mapOf(
                    "id" to cursor.getColumnIndex("id_offline_sub"),
                    "videoId" to cursor.getColumnIndex("offlineVideoId"),
                    "label" to cursor.getColumnIndex("label"),
                    "language" to cursor.getColumnIndex("language"),
                    "languageCode" to cursor.getColumnIndex("languageCode"),
                    "kind" to cursor.getColumnIndex("kind"),
                    "srtLink" to cursor.getColumnIndex("_linkssrt"),
                    "vttLink" to cursor.getColumnIndex("_linksvtt"),
                    "srtDownloadStatus" to cursor.getColumnIndex("srtDownloadStatus"),
                    "vttDownloadStatus" to cursor.getColumnIndex("vttDownloadStatus"),
                    "srtPath" to cursor.getColumnIndex("srtPath"),
                    "vttPath" to cursor.getColumnIndex("vttPath")
                )
                val rows = ArrayList<ApiTextTrack>(cursor.count)

                do {
                    val kind = cursor.safeGetString(columns["kind"])
                    // An empty VTT link counts as absent, so the SRT branch is taken. A SQL NULL
                    // link already reads as empty through safeGetString.
                    val vttLink =
                        cursor.safeGetString(columns["vttLink"]).let { if (it.isNotEmpty()) it else null }
                    // remoteUrl can still be empty here when both links are empty or absent. Such
                    // tracks are built anyway and then filtered out at save.
                    val remoteUrl = vttLink ?: cursor.safeGetString(columns["srtLink"])
                    val label = cursor.safeGetString(columns["label"])
                    val languageCode = cursor.safeGetString(columns["languageCode"])
                    // kind is matched against each enum entry's value string. An unknown or empty
                    // kind yields a null type rather than failing the row.
                    val type = TextTrack.Type.values().find { it.value == kind }
                    val videoId = cursor.safeGetLong(columns["videoId"])

                    val track = ApiTextTrack(
                        remoteUrl = remoteUrl,
                        label = label,
                        languageCode = languageCode,
                        kind = type,
                        videoId = videoId,
                    )
                    // A row with an empty VTT link and an SRT link gives an SRT track that reads
                    // srtDownloadStatus and srtPath. A row with a non-empty VTT link gives a VTT
                    // track that reads the vtt columns, even if an SRT link is also present.
                    if (vttLink != null) {
                        track.sampleMimeType = TextTrack.MimeType.VTT
                        track.downloadStatus = cursor.safeGetInt(columns["vttDownloadStatus"])
                        track.localUrl = cursor.safeGetString(columns["vttPath"])
                    } else {
                        track.sampleMimeType = TextTrack.MimeType.SRT
                        track.downloadStatus = cursor.safeGetInt(columns["srtDownloadStatus"])
                        track.localUrl = cursor.safeGetString(columns["srtPath"])
                    }

                    rows.add(track)
                } while (cursor.moveToNext())

                // The empty-URL filter runs after every row has been built, so the array passed to
                // save can be shorter than cursor.count, or empty.
                offlineDb.apiTextTracks().save(* rows.filter { it.remoteUrl.isNotEmpty() }.toTypedArray())
            } else {
                database.debugLog("Empty table offline_subtitles")
            }
        } catch (e: Exception) {
            database.debugLog("Failed to migrate offline_subtitles", e)
        } finally {
            cursor.close()
        }
    }



    /**
     * Copies video analytics events field by field, keeping each legacy id. Flag columns such as
     * isDrm and isLive stay as raw ints, so any stored value passes through unchanged instead of
     * being reduced to true or false. Errors are logged and swallowed.
     */
    private fun migrateAnalyticsVideoEvents(database: SQLiteDatabase) {
        val cursor = database.rawQuery("SELECT * FROM video_events", null)
        try {
            if (cursor.moveToFirst()) {
                 // The first twelve keys are also read for platform_events. The keys after them
                 // are read only for this table.
                 val columns = mapOf(
                    "id" to cursor.getColumnIndex("id"),
                    "timestamp" to cursor.getColumnIndex("timestamp"),
                    "name" to cursor.getColumnIndex("name"),
                    "type" to cursor.getColumnIndex("type"),
                    "platformId" to cursor.getColumnIndex("platformId"),
                    "userId" to cursor.getColumnIndex("userId"),
                    "userEmail" to cursor.getColumnIndex("userEmail"),
                    "deviceId" to cursor.getColumnIndex("deviceId"),
                    "sessionId" to cursor.getColumnIndex("sessionId"),
                    "device" to cursor.getColumnIndex("device"),
                    "platform" to cursor.getColumnIndex("platform"),
                    "platformVersion" to cursor.getColumnIndex("platformVersion"),
                    "seconds" to cursor.getColumnIndex("seconds"),

                    "videoId" to cursor.getColumnIndex("videoId"),
                    "collectionId" to cursor.getColumnIndex("collectionId"),
                    "currentSrc" to cursor.getColumnIndex("currentSrc"),
                    "currentType" to cursor.getColumnIndex("currentType"),
                    "currentSubtitle" to cursor.getColumnIndex("currentSubtitle"),
                    "timecode" to cursor.getColumnIndex("timecode"),
                    "duration" to cursor.getColumnIndex("duration"),
                    "isDrm" to cursor.getColumnIndex("isDrm"),
                    "isFullscreen" to cursor.getColumnIndex("isFullscreen"),
                    "isLive" to cursor.getColumnIndex("isLive"),
                    "isTrailer" to cursor.getColumnIndex("isTrailer"),
                    "isChromecast" to cursor.getColumnIndex("isChromecast"),
                    "isAirplay" to cursor.getColumnIndex("isAirplay"),
                    "productId" to cursor.getColumnIndex("productId"),
                    "siteId" to cursor.getColumnIndex("siteId")
                )
                val rows = ArrayList<AnalyticsVideoEvent>(cursor.count)

                do {
                    val entity = AnalyticsVideoEvent(
                        id = cursor.safeGetLong(columns["id"]),
                        timestamp = cursor.safeGetLong(columns["timestamp"]),
                        name = cursor.safeGetString(columns["name"]),
                        type = cursor.safeGetString(columns["type"]),
                        platformId = cursor.safeGetInt(columns["platformId"]),
                        userId = cursor.safeGetString(columns["userId"]),
                        userEmail = cursor.safeGetString(columns["userEmail"]),
                        deviceId = cursor.safeGetString(columns["deviceId"]),
                        sessionId = cursor.safeGetString(columns["sessionId"]),
                        device = cursor.safeGetString(columns["device"]),
                        platform = cursor.safeGetString(columns["platform"]),
                        platformVersion = cursor.safeGetString(columns["platformVersion"]),
                        seconds = cursor.safeGetInt(columns["seconds"]),
                        videoId = cursor.safeGetLong(columns["videoId"]),
                        collectionId = cursor.safeGetLong(columns["collectionId"]),
                        currentSrc = cursor.safeGetString(columns["currentSrc"]),
                        currentType = cursor.safeGetString(columns["currentType"]),
                        currentSubtitle = cursor.safeGetString(columns["currentSubtitle"]),
                        timecode = cursor.safeGetInt(columns["timecode"]),
                        duration = cursor.safeGetInt(columns["duration"]),
                        isDrm = cursor.safeGetInt(columns["isDrm"]),
                        isFullscreen = cursor.safeGetInt(columns["isFullscreen"]),
                        isLive = cursor.safeGetInt(columns["isLive"]),
                        isTrailer = cursor.safeGetInt(columns["isTrailer"]),
                        isChromecast = cursor.safeGetInt(columns["isChromecast"]),
                        isAirplay = cursor.safeGetInt(columns["isAirplay"]),
                        productId = cursor.safeGetLong(columns["productId"]),
                        siteId = cursor.safeGetLong(columns["siteId"])
                    )
                    rows.add(entity)
                } while (cursor.moveToNext())

                // Saved in one call. A failed save is logged by the catch below and does not abort
                // the migration or the transaction.
                offlineDb.analyticsVideoEvents().save(*rows.toTypedArray())
            } else {
                database.debugLog("Empty table video_events")
            }
        } catch (e: Exception) {
            database.debugLog("Failed to migrate video_events", e)
        } finally {
            cursor.close()
        }
    }

    /**
     * Follows the same pattern as the video events, for platform_events: the shared event fields
     * plus screenName and the product, site, video and collection ids. Each field becomes an empty
     * string or 0 when its column is absent.
     */
    private fun migrateAnalyticsPlatformEvents(database: SQLiteDatabase) {
        val cursor = database.rawQuery("SELECT * FROM platform_events", null)
        try {
            if (cursor.moveToFirst()) {
                val columns = mapOf(
                    "id" to cursor.getColumnIndex("id"),
                    "timestamp" to cursor.getColumnIndex("timestamp"),
                    "name" to cursor.getColumnIndex("name"),
                    "type" to cursor.getColumnIndex("type"),
                    "platformId" to cursor.getColumnIndex("platformId"),
                    "userId" to cursor.getColumnIndex("userId"),
                    "userEmail" to cursor.getColumnIndex("userEmail"),
                    "deviceId" to cursor.getColumnIndex("deviceId"),
                    "sessionId" to cursor.getColumnIndex("sessionId"),
                    "device" to cursor.getColumnIndex("device"),
                    "platform" to cursor.getColumnIndex("platform"),
                    "platformVersion" to cursor.getColumnIndex("platformVersion"),

                    "screenName" to cursor.getColumnIndex("screenName"),
                    "productId" to cursor.getColumnIndex("productId"),
                    "siteId" to cursor.getColumnIndex("siteId"),
                    "videoId" to cursor.getColumnIndex("videoId"),
                    "collectionId" to cursor.getColumnIndex("collectionId")
                )
                val rows = ArrayList<AnalyticsPlatformEvent>(cursor.count)

                do {
                    val entity = AnalyticsPlatformEvent(
                        id = cursor.safeGetLong(columns["id"]),
                        timestamp = cursor.safeGetLong(columns["timestamp"]),
                        name = cursor.safeGetString(columns["name"]),
                        type = cursor.safeGetString(columns["type"]),
                        platformId = cursor.safeGetInt(columns["platformId"]),
                        userId = cursor.safeGetString(columns["userId"]),
                        userEmail = cursor.safeGetString(columns["userEmail"]),
                        deviceId = cursor.safeGetString(columns["deviceId"]),
                        sessionId = cursor.safeGetString(columns["sessionId"]),
                        device = cursor.safeGetString(columns["device"]),
                        platform = cursor.safeGetString(columns["platform"]),
                        platformVersion = cursor.safeGetString(columns["platformVersion"]),
                        screenName = cursor.safeGetString(columns["screenName"]),
                        productId = cursor.safeGetLong(columns["productId"]),
                        siteId = cursor.safeGetLong(columns["siteId"]),
                        videoId = cursor.safeGetLong(columns["videoId"]),
                        collectionId = cursor.safeGetLong(columns["collectionId"])
                    )
                    rows.add(entity)
                } while (cursor.moveToNext())

                offlineDb.analyticsPlatformEvents().save(*rows.toTypedArray())
            } else {
                database.debugLog("Empty table platform_events")
            }
        } catch (e: Exception) {
            database.debugLog("Failed to migrate platform_events", e)
        } finally {
            cursor.close()
        }
    }

    /**
     * Groups cast members by the id of the offline video they belong to. The join keeps only rows
     * whose parentId matches an offline_videos id, so cast data for videos that were never
     * downloaded is not loaded. On an exception the error is logged and the map gathered so far is
     * returned, which leaves the remaining videos without cast data instead of stopping the
     * migration.
     */
    private fun collectCastMembers(database: SQLiteDatabase): Map<Long, Set<CastMember>> {
        // 20 is only the starting capacity, and the map grows as needed.
        val castMembers: MutableMap<Long, MutableSet<CastMember>> = HashMap(20)
        val cursor = database.rawQuery("""
                    SELECT
                    cast_members.parentId as parent_id_cast_member,  
                    cast_members.actor as actor_cast_member,
                    cast_members.character as character_cast_member
                    FROM cast_members JOIN offline_videos ON offline_videos.id = parentId
                """, null)
        try {
            if (cursor.moveToFirst()) {

                val columns = mapOf(
                    "parentId" to cursor.getColumnIndex("parent_id_cast_member"),
                    "actor" to cursor.getColumnIndex("actor_cast_member"),
                    "character" to cursor.getColumnIndex("character_cast_member")
                )

                do {
                    val entity = CastMember(
                        character = cursor.safeGetString(columns["character"]),
                        actor = cursor.safeGetString(columns["actor"])
                    )
                    val parentId = cursor.safeGetLong(columns["parentId"])

                    // Get-or-create: the first row for a parentId creates a set that already holds
                    // entity and stores it in the map. The add below then changes nothing for that
                    // row, and later rows go straight to add. Entries that are equal by equals
                    // collapse into one.
                    @Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
                    val group: MutableSet<CastMember> = castMembers.get(parentId)
                        ?: mutableSetOf<CastMember>(entity).also {
                            castMembers.put(parentId, it)
                        }
                    group.add(entity)
                } while (cursor.moveToNext())
            } else {
                database.debugLog("Empty table cast_members")
            }
        } catch (e: Exception) {
            database.debugLog("Failed to migrate cast_members", e)
        } finally {
            cursor.close()
        }
        // Also returned after an exception, holding every group added before the failure.
        return castMembers
    }

    /**
     * Uses the same grouping and join filter as collectCastMembers, for name and role pairs.
     */
    private fun collectCrewMembers(database: SQLiteDatabase): Map<Long, Set<CrewMember>> {
        val crewMembers: MutableMap<Long, MutableSet<CrewMember>> = HashMap(20)
        val cursor = database.rawQuery("""
                    SELECT 
                    crew_members.parentId as parent_id_crew,
                    crew_members.name as name_crew,
                    crew_members.role as role_crew
                    FROM crew_members JOIN offline_videos ON offline_videos.id = parentId
                """, null)
        try {
            if (cursor.moveToFirst()) {

                val columns = mapOf(
                    "parentId" to cursor.getColumnIndex("parent_id_crew"),
                    "name" to cursor.getColumnIndex("name_crew"),
                    "role" to cursor.getColumnIndex("role_crew")
                )

                do {
                    val entity = CrewMember(
                        name = cursor.safeGetString(columns["name"]),
                        role = cursor.safeGetString(columns["role"])
                    )
                    val parentId = cursor.safeGetLong(columns["parentId"])

                    @Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
                    val group: MutableSet<CrewMember> = crewMembers.get(parentId)
                        ?: mutableSetOf<CrewMember>(entity).also {
                            crewMembers.put(parentId, it)
                        }
                    group.add(entity)
                } while (cursor.moveToNext())
            } else {
                database.debugLog("Empty table crew_members")
            }
        } catch (e: Exception) {
            database.debugLog("Failed to migrate crew_members", e)
        } finally {
            cursor.close()
        }
        return crewMembers
    }


    private fun collectReleaseDates(database: SQLiteDatabase): Map<Long, Set<ReleaseDate>> {
        val releaseDates: MutableMap<Long, MutableSet<ReleaseDate>> = HashMap(20)
        val cursor = database.rawQuery("""
                    SELECT 
                    release_dates.parentId as parent_id_release_date, 
                    release_dates.date as date_release_date,
                    release_dates.location as location_release_date
                    FROM release_dates JOIN offline_videos ON offline_videos.id = parentId
                """, null)
        try {
            if (cursor.moveToFirst()) {

                val columns = mapOf(
                    "parentId" to cursor.getColumnIndex("parent_id_release_date"),
                    "date" to cursor.getColumnIndex("date_release_date"),
                    "location" to cursor.getColumnIndex("location_release_date")
                )

                do {
                    // The stored value is read as a millisecond count and wrapped in
                    // java.sql.Date. An absent date column gives the value 0 instead of skipping
                    // the row.
                    val entity = ReleaseDate(
                        date = java.sql.Date(cursor.safeGetLong(columns["date"])),
                        location = cursor.safeGetString(columns["location"])
                    )
                    val parentId = cursor.safeGetLong(columns["parentId"])

                    @Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
                    val group: MutableSet<ReleaseDate> = releaseDates[parentId]
                        ?: mutableSetOf<ReleaseDate>(entity).also {
                            releaseDates.put(parentId, it)
                        }
                    group.add(entity)

                } while (cursor.moveToNext())
            } else {
                database.debugLog("Empty table release_dates")
            }
        } catch (e: Exception) {
            database.debugLog("Failed to migrate release_dates", e)
        } finally {
            cursor.close()
        }
        return releaseDates
    }

    /**
     * Uses JOIN with WHERE instead of ON. For an inner join, SQLite filters the same way, so the
     * rows match the ON form used by the other collect functions.
     */
    @Suppress("SqlResolve")
    private fun collectVideoRatings(database: SQLiteDatabase): Map<Long, Set<Rating>> {
        val ratings: MutableMap<Long, MutableSet<Rating>> = HashMap(20)
        val ratingCursor = database.rawQuery("""
                    SELECT
                    video_ratings.parentId as parent_id_rating,
                    video_ratings.rating as rating_rating,
                    video_ratings.location as location_rating
                    FROM video_ratings JOIN offline_videos WHERE offline_videos.id = parentId
                 """, null)
        try {
            if (ratingCursor.moveToFirst()) {
                val columns = mapOf(
                    "parentId" to ratingCursor.getColumnIndex("parent_id_rating"),
                    "rating" to ratingCursor.getColumnIndex("rating_rating"),
                    "location" to ratingCursor.getColumnIndex("location_rating")
                )

                do {
                    // type is always an empty string, since the query reads only rating and
                    // location.
                    val entity = Rating(
                        rating = ratingCursor.safeGetString(columns["rating"]),
                        location = ratingCursor.safeGetString(columns["location"]),
                        type = ""
                    )
                    val parentId = ratingCursor.safeGetLong(columns["parentId"])

                    @Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
                    val group: MutableSet<Rating> = ratings[parentId]
                        ?: mutableSetOf<Rating>(entity).also {
                            ratings.put(parentId, it)
                        }
                    group.add(entity)

                } while (ratingCursor.moveToNext())
            } else {
                database.debugLog("Empty table video_ratings")
            }
        } catch (e: Exception) {
            database.debugLog("Failed to migrate video_ratings", e)
        } finally {
            ratingCursor.close()
        }
        return ratings
    }

    /**
     * Groups name and keyword pairs per offline video id, with the same join filter and the same
     * partial result on error as the other collect functions.
     */
    private fun collectGenres(database: SQLiteDatabase): Map<Long, Set<Genre>> {
        val genres: MutableMap<Long, MutableSet<Genre>> = HashMap(20)
        val cursor = database.rawQuery("""
                    SELECT
                    genres.parentId as parent_id_genre,
                    genres.name as name_genre,
                    genres.keyword as keyword_genre 
                    FROM genres JOIN offline_videos ON offline_videos.id = parentId
                """, null)
        try {
            if (cursor.moveToFirst()) {
                val columns = mapOf(
                    "parentId" to cursor.getColumnIndex("parent_id_genre"),
                    "name" to cursor.getColumnIndex("name_genre"),
                    "keyword" to cursor.getColumnIndex("keyword_genre")
                )

                do {
                    val entity = Genre(
                        name = cursor.safeGetString(columns["name"]),
                        keyword = cursor.safeGetString(columns["keyword"])
                    )
                    val parentId = cursor.safeGetLong(columns["parentId"])

                    @Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
                    val group: MutableSet<Genre> = genres[parentId]
                        ?: mutableSetOf<Genre>(entity).also {
                            genres.put(parentId, it)
                        }
                    group.add(entity)

                } while (cursor.moveToNext())
            } else {
                database.debugLog("Empty table genres")
            }
        } catch (e: Exception) {
            database.debugLog("Failed to migrate genres", e)
        } finally {
            cursor.close()
        }
        return genres
    }

    /**
     * Groups tag names per offline video id. The JOIN with WHERE again acts as an inner join on
     * parentId.
     */
    @Suppress("SqlResolve")
    private fun collectTags(database: SQLiteDatabase): Map<Long, Set<Tag>> {
        val tags: MutableMap<Long, MutableSet<Tag>> = HashMap(20)
        val cursor = database.rawQuery("""
                    SELECT 
                    tags.parentId as parent_id_tag,
                    tags.name as name_tag
                    FROM tags JOIN offline_videos WHERE offline_videos.id = parentId
                """, null)
        try {
            if (cursor.moveToFirst()) {

                val columns = mapOf(
                    "parentId" to cursor.getColumnIndex("parent_id_tag"),
                    "name" to cursor.getColumnIndex("name_tag")
                )

                do {
                    val entity = Tag(
                        name = cursor.safeGetString(columns["name"])
                    )
                    val parentId = cursor.safeGetLong(columns["parentId"])

                    @Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
                    val group: MutableSet<Tag> = tags[parentId]
                        ?: mutableSetOf<Tag>(entity).also {
                            tags.put(parentId, it)
                        }
                    group.add(entity)
                } while (cursor.moveToNext())
            } else {
                database.debugLog("Empty table tags")
            }
        } catch (e: Exception) {
            database.debugLog("Failed to migrate tags", e)
        } finally {
            cursor.close()
        }
        return tags
    }


    /**
     * A null index means the key was missing from the caller's column map, and -1 means
     * getColumnIndex did not find the column. Both return default instead of passing a bad index
     * to the cursor.
     */
    private fun Cursor.safeGetInt(columnIndex: Int?, default: Int = 0): Int =
        if (columnIndex != null && columnIndex > -1) getInt(columnIndex) else default

    /**
     * Only the stored value 1 counts as true. 0, 2 or an absent column all read as false.
     */
    private fun Cursor.safeGetBoolean(columnIndex: Int?) = safeGetInt(columnIndex, 0) == 1

    /**
     * Falls back to default both for an absent column and for a SQL NULL, which getString returns
     * as null. A stored empty string is returned unchanged.
     */
    private fun Cursor.safeGetString(columnIndex: Int?, default: String = ""): String =
        if (columnIndex != null && columnIndex > -1) getString(columnIndex) ?: default else default

    /**
     * Only the column's presence is checked, and the value comes from getLong exactly as the
     * cursor returns it.
     */
    private fun Cursor.safeGetLong(columnIndex: Int?, default: Long = 0L): Long =
        if (columnIndex != null && columnIndex > -1) getLong(columnIndex) else default

    /**
     * The default is null, so an absent license id column or a NULL blob gives a null
     * offlineLicenseId.
     */
    private fun Cursor.safeGetBlob(
        columnIndex: Int?,
        default: ByteArray? = null
    ): ByteArray? = if (columnIndex != null && columnIndex > -1) getBlob(columnIndex) ?: default else default
}
