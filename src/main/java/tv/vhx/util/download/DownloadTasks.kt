package tv.vhx.util.download

import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.offline.DownloadHelper
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import java.io.File
import kotlinx.coroutines.rx2.await
import okhttp3.Request
import tv.vhx.R
import tv.vhx.api.RestClient
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.models.video.ApiTextTrack
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.interactors.brand.BrandInteractor

private fun textTracksDir(videoId: Long) = File(DLManager.context.getExternalFilesDir(null) ?: DLManager.context.filesDir, "subtitles/$videoId")

/** Fetches the video's download stream (refused by the site unless the viewer may watch it) and prepares its download. */
internal suspend fun downloadTask(videoId: Long) {
    try {
        val stream = BrandInteractor.siteApiClient.video(videoId).downloadStream().await()
        DownloadHelper.forMediaItem(
            DLManager.context, MediaItem.fromUri(stream.url), DefaultRenderersFactory(DLManager.context), DefaultHttpDataSource.Factory()
        ).prepare(DLManager.DownloadHelperCallback(videoId, null))
    } catch (e: Exception) {
        DLManager.toast(R.string.library_offline_download_generic_title_error)
        AnalyticsClient.logException(e)
    }
}

/** Queues the video's text tracks and downloads them. */
internal suspend fun downloadApiTextTracksTask(videoId: Long) {
    try {
        BrandInteractor.siteApiClient.video(videoId).apiTextTracks().await().forEach { track ->
            track.downloadStatus = DownloadStatus.QUEUED.code
            offlineContentApi.save(track)
            downloadApiTextTrackTask(track)
        }
    } catch (e: Exception) {
        AnalyticsClient.logException(e)
    }
}

/** Downloads one text track next to the offline video; it stays queued when that fails. */
internal fun downloadApiTextTrackTask(apiTextTrack: ApiTextTrack) {
    try {
        val file = File(textTracksDir(apiTextTrack.videoId), apiTextTrack.id).apply { parentFile?.mkdirs() }
        RestClient.retrofit.callFactory().newCall(Request.Builder().url(apiTextTrack.remoteUrl).build()).execute().use { response ->
            check(response.isSuccessful) { "HTTP ${response.code} for ${apiTextTrack.remoteUrl}" }
            file.outputStream().use { response.body!!.byteStream().copyTo(it) }
        }
        apiTextTrack.localUrl = file.path
        apiTextTrack.downloadStatus = DownloadStatus.COMPLETED.code
        offlineContentApi.save(apiTextTrack)
    } catch (e: Exception) {
        AnalyticsClient.logException(e)
    }
}

internal suspend fun downloadQueuedApiTextTracksTask() {
    runCatching { offlineContentApi.getQueuedApiTextTracks().await() }.getOrDefault(emptyList()).forEach { downloadApiTextTrackTask(it) }
}

/** Downloads again, with ExoPlayer, the legacy downloads that never completed, dropping their partial files. */
internal suspend fun newDownloaderMigrationTask() {
    offlineContentApi.notCompletedDownloads().await()
        .filter { it.localUrl != null && DLManager.downloadManager.downloadIndex.getDownload(it.id.toString()) == null }
        .forEach { video ->
            removeLegacyDownloadTask(video.localUrl!!, video.id)
            DLManager.download(video.id)
        }
}

/** Deletes a legacy download's file and its stored video; true when the file was deleted. */
internal suspend fun removeLegacyDownloadTask(videoPath: String, videoId: Long): Boolean {
    offlineContentApi.delete(videoId)
    return File(videoPath).delete()
}

/** Removes a video stored without an ExoPlayer download, with its legacy file and text tracks. */
internal suspend fun removeStoredDownloadTask(videoId: Long) {
    val localUrl = runCatching { offlineContentApi.get(videoId).await().localUrl }.getOrNull()
    if (localUrl != null) removeLegacyDownloadTask(localUrl, videoId) else offlineContentApi.delete(videoId)
    textTracksDir(videoId).deleteRecursively()
}

/** Forgets a video whose ExoPlayer download is being removed, with its text tracks. */
internal suspend fun removeActiveDownloadTask(videoId: Long) {
    offlineContentApi.delete(videoId)
    textTracksDir(videoId).deleteRecursively()
}
