/*
 * Wraps an offline video with its optional player Download and works out the display values once,
 * when the object is built. Each value comes from the live Download when one is given and
 * otherwise falls back to the video's stored legacy fields.
 */
package tv.vhx.lists.offline

import com.google.android.exoplayer2.offline.Download
import com.valrebex.player.offline.completed
import com.valrebex.player.offline.failed
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.api.models.video.getProgress

data class OfflineVideoWithDownload(
    val video: OfflineVideo,
    private val download: Download? = null,
    val requirementsNotMet: Int = 0,
) {
    /**
     * With no Download, completed stays completed, paused, stopped and failed all become stopped,
     * and any other status reads as queued.
     */
    @Download.State val state: Int = if (download == null) {
        when (video.legacyStatus) {
            DownloadStatus.COMPLETED -> Download.STATE_COMPLETED
            DownloadStatus.PAUSED,
            DownloadStatus.STOPPED,
            DownloadStatus.FAILED -> Download.STATE_STOPPED
            else -> Download.STATE_QUEUED
        }
    } else {
        download.state
    }

    val percentDownloaded: Int = if (download == null) {
        video.getProgress()
    } else {
        // The float percentage is truncated, so 99.9 shows as 99.
        download.percentDownloaded.toInt()
    }

    val isInTerminalState: Boolean = if (download == null) {
        video.isCompleted()
    } else {
        download.isTerminalState()
    }

    val bytesDownloaded: Long = if (download == null) {
        video.legacyCurrentBytes
    } else {
        download.bytesDownloaded
    }

    val completed: Boolean = if (download == null) {
        video.isCompleted()
    } else {
        download.completed
    }

    /**
     * Without a Download this is false even when the legacy status is failed.
     */
    val failed: Boolean = download?.failed ?: false
}
