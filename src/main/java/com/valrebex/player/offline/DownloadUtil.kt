package com.valrebex.player.offline

import android.content.Context
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.ui.DownloadNotificationHelper
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import java.io.File
import java.util.concurrent.Executors
import tv.vhx.VHXApplication

/** The app's ExoPlayer download manager with its cache, tracker and notification helper. */
class DownloadUtil private constructor(context: Context, channelId: String) {
    private val databaseProvider = StandaloneDatabaseProvider(context)
    private val cache = SimpleCache(File(context.getExternalFilesDir(null) ?: context.filesDir, DOWNLOADS_DIR), NoOpCacheEvictor(), databaseProvider)

    val downloadManager = DownloadManager(context, databaseProvider, cache, DefaultHttpDataSource.Factory(), Executors.newFixedThreadPool(THREADS))
    val downloadTracker = DownloadTracker(downloadManager)
    val downloadNotificationHelper = DownloadNotificationHelper(context, channelId)

    companion object {
        private const val DOWNLOADS_DIR = "downloads"
        private const val DEFAULT_CHANNEL_ID = "download_channel"
        private const val THREADS = 6
        private var instance: DownloadUtil? = null

        @Synchronized
        fun init(context: Context, channelId: String): DownloadUtil =
            instance ?: DownloadUtil(context.applicationContext, channelId).also { instance = it }

        fun getInstance(): DownloadUtil = init(VHXApplication.context, DEFAULT_CHANNEL_ID)
    }
}
