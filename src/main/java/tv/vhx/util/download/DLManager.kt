package tv.vhx.util.download

import android.content.Context
import androidx.annotation.StringRes
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadHelper
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.offline.DownloadService
import com.google.android.exoplayer2.scheduler.Requirements
import com.valrebex.player.offline.DownloadUtil
import com.valrebex.player.offline.getKeySetId
import com.valrebex.player.offline.updateTrackSelectionParams
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.reactive.awaitFirst
import kotlinx.coroutines.rx2.await
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.AnalyticsItemType
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.video.ApiTextTrack
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.interactors.brand.BrandInteractor

object DLManager {

    private const val STOPPED_BY_USER = Download.STOP_REASON_NONE + 1

    internal val context: Context = VHXApplication.context
    internal val downloadUtil: DownloadUtil get() = DownloadUtil.getInstance()

    val downloadManager: DownloadManager get() = downloadUtil.downloadManager
    val notMetRequirements: Int get() = downloadManager.notMetRequirements

    private val coroutineScope = CoroutineScope(Dispatchers.Default)

    private var isToastAllowed: Boolean = false

    fun setToastAllowed(allowed: Boolean) { isToastAllowed = allowed }

    init {
        downloadQueuedApiTextTracks()
    }

    private fun downloadApiTextTracks(videoId: Long): Job = coroutineScope.launch(Dispatchers.IO) {
        downloadApiTextTracksTask(videoId = videoId)
    }

    internal fun downloadApiTextTrack(apiTextTrack: ApiTextTrack): Job = coroutineScope.launch(Dispatchers.IO) {
        downloadApiTextTrackTask(apiTextTrack = apiTextTrack)
    }

    private fun downloadQueuedApiTextTracks(): Job = coroutineScope.launch(Dispatchers.IO) {
        downloadQueuedApiTextTracksTask()
    }

    internal fun toast(@StringRes messageRes: Int) {
        if (isToastAllowed) { VHXApplication.showToast(messageRes) }
    }

    suspend fun newDownloaderMigration(): Unit = withContext(Dispatchers.IO) {
        newDownloaderMigrationTask()
    }

    private suspend fun createOfflineVideo(videoId: Long): OfflineVideo {
        try {
            return offlineContentApi.get(videoId).await()
        } catch (e: Exception) {
            // Not stored offline yet, build it from the site API below
        }

        val siteApiVideo = BrandInteractor.siteApiClient.video(videoId).get(
            VimeoOTTApiClient.FetchPriorityStrategy.COMBINED
        ).awaitFirst()

        val siteApiVideoAsOfflineVideo = OfflineVideo(
            id = siteApiVideo.id,
            parentName = siteApiVideo.parentName,
            description = siteApiVideo.description,
            shortDescription = siteApiVideo.shortDescription,
            pageUrl = siteApiVideo.pageUrl,
            thumbnails = siteApiVideo.thumbnails,
            title = siteApiVideo.title ?: "",
            commentsEnabled = siteApiVideo.commentsEnabled,
            duration = siteApiVideo.duration,
            isFree = siteApiVideo.isFree,
            slug = siteApiVideo.slug,
            productIds = siteApiVideo.productIds,
            canonicalCollectionId = siteApiVideo.canonicalCollectionId ?: 0L,
            metadata = siteApiVideo.metadata,
            order = runCatching {
                offlineContentApi.getNextDownloadOrder()
            }.getOrDefault(0)
        )

        offlineContentApi.save(siteApiVideoAsOfflineVideo)

        return siteApiVideoAsOfflineVideo
    }

    /**
     * Returns true if the video has an unfinished download, and attempts to resume that download.
     * @param videoId the video ID to resume download for
     */
    private fun tryResumeDownload(videoId: Long): Boolean {
        downloadUtil.downloadTracker.getDownload(videoId.toString())?.let {
            if (!it.isTerminalState) {
                DownloadService.sendSetStopReason(
                    context,
                    OfflineVideoDownloadService::class.java,
                    videoId.toString(),
                    Download.STOP_REASON_NONE,
                    false
                )
                return true
            }
        }
        return false
    }

    /**
     * Removes a resource from device storage.
     * @param videoPath Resource file path.
     * @param videoId Video.id of the video to remove a legacy download (downloaded via MediaPlayer)
     */
    internal suspend fun removeLegacyDownload(videoId: Long, videoPath: String): Boolean = withContext(Dispatchers.IO) {
        return@withContext removeLegacyDownloadTask(videoPath, videoId)
    }

    /**
     * Starts the download task for the video object.
     * @param videoId Video ID to begin downloading.
     */
    fun download(videoId: Long) {

        // If we're already downloading, try to resume instead
        if (tryResumeDownload(videoId)) {
            return
        }

        coroutineScope.launch(Dispatchers.IO) {
            downloadTask(videoId = videoId)
        }
    }

    /**
     * Stops the download task for the video object.
     * @param videoId Video ID to stop downloading.
     */
    fun stop(videoId: Long) {
        DownloadService.sendSetStopReason(
            context,
            OfflineVideoDownloadService::class.java,
            videoId.toString(),
            STOPPED_BY_USER,
            false
        )
    }

    /**
     * Removes a video from the device.
     * @param videoId The ID of the video to remove.
     */
    fun remove(videoId: Long) {
        if (downloadUtil.downloadTracker.getDownload(videoId.toString()) == null) {
            coroutineScope.launch {
                removeStoredDownloadTask(videoId = videoId)
            }
        } else {
            DownloadService.sendRemoveDownload(
                context,
                OfflineVideoDownloadService::class.java,
                videoId.toString(),
                false
            )

            coroutineScope.launch {
                removeActiveDownloadTask(videoId = videoId)
            }
        }
    }

    /**
     * Removes all downloads from the Downloader service.
     */
    fun clearDownloads() {
        coroutineScope.launch(Dispatchers.IO) {
            runCatching { VimeoOTTApiClient.clearOfflineContent() }

            // Delete everything except the exo folder
            context.getExternalFilesDir(null)?.listFiles()?.forEach { file ->
                if (file.name != "exo") {
                    file.deleteRecursively()
                }
            }
        }
        DownloadService.sendRemoveAllDownloads(
            context,
            OfflineVideoDownloadService::class.java,
            false
        )
    }

    /**
     * Pauses all downloads.
     */
    fun pauseAllDownloads() {
        DownloadService.sendPauseDownloads(
            context,
            OfflineVideoDownloadService::class.java,
            false
        )
    }

    /**
     * Resumes all paused downloads.
     */
    fun resumeAllDownloads() {
        DownloadService.sendResumeDownloads(
            context,
            OfflineVideoDownloadService::class.java,
            false
        )
    }

    /**
     * Removes a specific [Requirements] flag from the Download requirements set.
     * @param flag Flag to remove.
     */
    fun removeRequirement(flag: Int) {
        downloadManager.requirements = Requirements(downloadManager.requirements.requirements and flag.inv())
    }

    /**
     * Adds a specific [Requirements] flag to the Download requirements set.
     * @param flag Flag to add.
     */
    fun addRequirement(flag: Int) {
        downloadManager.requirements = Requirements(downloadManager.requirements.requirements or flag)
    }

    /**
     * Returns the Download object tracked for the given video ID.
     * @param videoId Video ID to check.
     * @return the Download object, null if there is no download for the video ID.
     */
    fun getVideoDownload(videoId: Long): Download? {
        return downloadUtil.downloadTracker.getDownload(videoId.toString())
    }

    internal class DownloadHelperCallback(
        val videoId: Long,
        val drmLicenseUrl: String?
    ) : DownloadHelper.Callback {

        override fun onPrepared(helper: DownloadHelper) {
            helper.updateTrackSelectionParams(
                context,
                VHXApplication.preferences.downloadQuality.minBitrate
            )

            var downloadRequest = helper.getDownloadRequest(videoId.toString(), null)

            drmLicenseUrl?.let {
                runCatching {
                    helper.getKeySetId(it)
                }.getOrNull()?.let { keySetId ->
                    downloadRequest = downloadRequest.copyWithKeySetId(keySetId)
                }
            }

            coroutineScope.launch(Dispatchers.Main) {
                val video = try {
                    withContext(Dispatchers.IO) { createOfflineVideo(videoId) }
                } catch (e: Exception) {
                    toast(R.string.library_offline_download_generic_title_error)
                    AnalyticsClient.logException(e)
                    return@launch
                }

                DownloadService.sendAddDownload(
                    context,
                    OfflineVideoDownloadService::class.java,
                    downloadRequest,
                    false
                )

                downloadApiTextTracks(videoId)

                AnalyticsClient.sendEvent(
                    PlatformEventType.VIDEO_DOWNLOAD_STARTED,
                    itemId = videoId,
                    itemType = AnalyticsItemType.Video,
                    videoTitle = video.title
                )
            }
        }

        override fun onPrepareError(helper: DownloadHelper, e: IOException) {
            toast(R.string.library_offline_download_generic_title_error)
            AnalyticsClient.logException(e)
        }
    }
}
