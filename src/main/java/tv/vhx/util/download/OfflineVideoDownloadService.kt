/*
 * Runs the app's offline video downloads on top of the player library's VideoDownloadService and
 * builds its foreground notification through ForegroundNotificationProvider. On creation it starts
 * two background jobs: one deletes downloads whose video now returns 404 from the server, and one
 * refreshes DRM licenses after the first finishes. It also migrates existing downloads, registers
 * two download listeners, limits downloading to one at a time and applies the Wi-Fi-only
 * preference. onStartCommand handles two custom actions before handing the intent to the base
 * class, and onDestroy unregisters the listeners.
 */
package tv.vhx.util.download

import android.app.Notification
import android.content.Intent
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.scheduler.Requirements
import com.valrebex.player.offline.DownloadUtil
import com.valrebex.player.offline.VideoDownloadService
import java.net.HttpURLConnection
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.reactive.awaitFirst
import kotlinx.coroutines.rx2.await
import retrofit2.HttpException
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.video.updateLicense
import tv.vhx.extension.debugLog
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.util.download.listener.DownloadFailureListener
import tv.vhx.util.download.listener.TerminalStateNotificationListener
import tv.vhx.util.download.provider.ForegroundNotificationProvider

/**
 * Main offline download service responsible for actually downloading offline videos.
 * This service extends VideoDownloadService from the Vimeo player library.
 */
@Suppress("EXPERIMENTAL_API_USAGE")
class OfflineVideoDownloadService : VideoDownloadService(
    FOREGROUND_NOTIFICATION_ID,
    1000,
    DOWNLOAD_CHANNEL_ID,
    R.string.settings_section_downloads_title_text,
    0
) {
    /**
     * Shared by the migration and both jobs; the jobs switch to Dispatchers.IO for their network
     * and storage work.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Default + CoroutineName("OfflineVideoDownloadServiceScope"))
    /**
     * Kept so a second call can tell a run is still going, and so updateLicenses can join it.
     */
    private var removeUnavailableVideosJob: Job? = null
    private var drmLicensesUpdateJob: Job? = null
    private val notificationProvider = ForegroundNotificationProvider()
    /**
     * Held so onDestroy can unregister it and onStartCommand can forward a dismissal to it.
     */
    private var terminalStateNotificationListener: TerminalStateNotificationListener? = null
    private var downloadFailureListener: DownloadFailureListener? = null

    /**
     * notMetRequirements is the bitmask of download requirements that are currently unmet, as
     * supplied by the base class.
     */
    override fun getForegroundNotification(downloads: List<Download>, notMetRequirements: Int): Notification =
        notificationProvider.getForegroundNotification(this, downloads, notMetRequirements)

    override fun onCreate() {
        super.onCreate()

        // Must come before updateLicenses so removeUnavailableVideosJob is already set when the
        // license job joins it.
        removeUnavailableVideos()
        updateLicenses()

        // Migrate existing downloads to the new downloader
        coroutineScope.launch {
            DLManager.newDownloaderMigration()
        }

        val downloadUtil = DownloadUtil.getInstance()

        // Add a listener that notifies users when downloads reach a terminal state
        terminalStateNotificationListener = TerminalStateNotificationListener(this, downloadUtil.downloadNotificationHelper).also {
            downloadManager.addListener(it)
        }

        // Add a listener to propagate download failures to other parts of the app
        downloadFailureListener = DownloadFailureListener().also { downloadManager.addListener(it) }

        // Limits the number of downloads that can run in parallel at the same time
        downloadManager.maxParallelDownloads = 1

        // Apply the Wi-Fi only preference as a network requirement
        val appPreferences = VHXApplication.preferences

        // Read only when the service is created; NETWORK_UNMETERED makes downloads wait for an
        // unmetered connection.
        if (appPreferences.isToSyncOverWifiOnly) {
            DLManager.addRequirement(Requirements.NETWORK_UNMETERED)
        } else {
            DLManager.removeRequirement(Requirements.NETWORK_UNMETERED)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        terminalStateNotificationListener?.let {
            downloadManager.removeListener(it)
        }
        downloadFailureListener?.let { downloadManager.removeListener(it) }
    }

    /**
     * A null intent or any other action matches neither branch, and super.onStartCommand runs in
     * every case.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when {
            intent?.action == UPDATE_DRM_LICENSES_ACTION -> updateLicenses()
            intent?.action == DISMISS_COMPLETED_NOTIFICATION_ACTION -> terminalStateNotificationListener?.onCompletedNotificationDismissed()
        }
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Removes all videos that no longer exist server or legacy side.
     * The NetworkCode 404 is equal to "Video Not Found".
     */
    private fun removeUnavailableVideos() {
        // "!= true" is true both when no job exists yet and when the last one has finished, so a
        // new pass starts then; while a pass is active the call does nothing.
        if (removeUnavailableVideosJob?.isActive != true) {
            removeUnavailableVideosJob = coroutineScope.launch(Dispatchers.IO) {
                try {
                    val downloadUtil = DownloadUtil.getInstance()

                    val legacyDownloads = offlineContentApi.completedLegacyDownloads()
                    val legacyDownloadVideoIds = legacyDownloads.map { it.id }

                    // Request ids are strings; a non-numeric id throws here and the outer catch
                    // ends the whole pass.
                    val exoplayerDownloadIds = downloadUtil.downloadTracker.getDownloads().map { it.value.request.id.toLong() }

                    (legacyDownloadVideoIds + exoplayerDownloadIds).forEach { downloadId ->
                        try {
                            // The fetched video is discarded and the request only serves as a
                            // check; an id present in both lists is checked twice.
                            BrandInteractor.siteApiClient
                                .video(downloadId)
                                .get(VimeoOTTApiClient.FetchPriorityStrategy.REMOTE)
                                .awaitFirst()
                        } catch (exception: HttpException) {
                            // For example, a 404 removes the download, while a 500 or 401 leaves
                            // it in place; exceptions other than HttpException reach the outer
                            // catch and stop the loop.
                            if (exception.code() == HttpURLConnection.HTTP_NOT_FOUND) {
                                DLManager.remove(downloadId)
                            }
                        }
                    }
                } catch (exception: Exception) {
                    debugLog("Exception", exception)
                }
            }
        }
    }

    /**
     * Updates all available licenses
     */
    private fun updateLicenses() {
        // Uses the same guard as removeUnavailableVideos, so overlapping update requests start
        // only one run.
        if (drmLicensesUpdateJob?.isActive != true) {
            drmLicensesUpdateJob = coroutineScope.launch(Dispatchers.IO) {
                try {
                    // Wait for videos to get removed locally if any got removed.
                    removeUnavailableVideosJob?.join()
                    offlineContentApi.getAllVideos().await().forEach { video ->
                        try {
                            // Each failure is caught on its own, so one bad license does not stop
                            // the others from updating.
                            video.updateLicense()
                        } catch (exception: Exception) {
                            this@OfflineVideoDownloadService.debugLog("Failed to update license for ${video.id}")
                        }
                    }
                    // Logged even when some videos failed individually above.
                    this@OfflineVideoDownloadService.debugLog("Licenses successfully updated")
                } catch (exception: Exception) {
                    this@OfflineVideoDownloadService.debugLog("Failed while updating licenses", exception)
                }
            }
        }
    }

    companion object {
        /**
         * Passed to the base constructor as the foreground notification's id.
         */
        const val FOREGROUND_NOTIFICATION_ID = 1

        // Service actions
        const val UPDATE_DRM_LICENSES_ACTION = "update_drm_licenses"
        /**
         * Matched by exact string equality in onStartCommand.
         */
        const val DISMISS_COMPLETED_NOTIFICATION_ACTION = "dismiss_completed_notification"

        // Notification channel ID for the main download service
        const val DOWNLOAD_CHANNEL_ID = "download_channel"
    }
}
