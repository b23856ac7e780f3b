/*
 * Holds one process-wide download stack: a never-evicting SimpleCache under the app's external
 * files folder, or its internal one when none exists, and a DownloadManager that fills it with two
 * worker threads. It also holds the cache-backed data source that VimeoVideoPlayer reads through.
 * Playback only reads from the cache, because the write sink is null; only downloads fill it.
 * instance stays null until init or getInstance runs.
 */
package com.valrebex.player.offline

import android.content.Context
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.ui.DownloadNotificationHelper
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import java.io.File
import java.util.concurrent.Executors
import tv.vhx.VHXApplication

/** The SDK's downloads: the download manager and its cache, the tracker of their state and their notifications. */
class DownloadUtil private constructor(context: Context, channelId: String) {
    private val databaseProvider = StandaloneDatabaseProvider(context)
    /**
     * NoOpCacheEvictor keeps downloaded media until it is removed explicitly. A second SimpleCache
     * on the same folder would throw, so only one instance is built.
     */
    private val cache = SimpleCache(File(context.getExternalFilesDir(null) ?: context.filesDir, "exo"), NoOpCacheEvictor(), databaseProvider)
    private val httpDataSourceFactory = DefaultHttpDataSource.Factory()

    val downloadManager = DownloadManager(context, databaseProvider, cache, httpDataSourceFactory, Executors.newFixedThreadPool(2))
    val downloadTracker = DownloadTracker(downloadManager)
    val downloadNotificationHelper = DownloadNotificationHelper(context, channelId)

    /** Reads downloaded media from the cache, anything else from the network. */
    internal val cacheDataSourceFactory: DataSource.Factory = CacheDataSource.Factory()
        .setCache(cache)
        .setUpstreamDataSourceFactory(DefaultDataSource.Factory(context, httpDataSourceFactory))
        .setCacheWriteDataSinkFactory(null)

    companion object {
        private const val DEFAULT_CHANNEL_ID = "download_channel"

        @Volatile
        internal var instance: DownloadUtil? = null
            private set

        // Synchronized so that concurrent first calls build a single instance. Later calls return
        // that instance and ignore their arguments, including a different channelId.
        @Synchronized
        fun init(context: Context, channelId: String): DownloadUtil =
            instance ?: DownloadUtil(context.applicationContext, channelId).also { instance = it }

        // Initialises with the application-wide context and the default channel when no instance
        // exists yet.
        fun getInstance(): DownloadUtil = init(VHXApplication.context, DEFAULT_CHANNEL_ID)
    }
}
