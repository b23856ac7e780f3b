/*
 * Listens to the download manager and posts a notification when a download completes or fails.
 * Completions share one notification whose text counts them. Its delete intent sends the dismiss
 * action to the download service, and the count restarts only when
 * onCompletedNotificationDismissed is called. Each failure gets a notification of its own, keyed
 * by the request id.
 */
package tv.vhx.util.download.listener

import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.ui.DownloadNotificationHelper
import com.google.android.exoplayer2.util.NotificationUtil
import tv.vhx.R
import tv.vhx.util.download.OfflineVideoDownloadService

/** Notifies the completed downloads (one notification counting them until dismissed) and each failed one. */
class TerminalStateNotificationListener(
    private val service: Service,
    private val notificationHelper: DownloadNotificationHelper
) : DownloadManager.Listener {

    /**
     * Completions since the completed notification was last reset; only
     * onCompletedNotificationDismissed sets it back to 0.
     */
    private var completedCount = 0

    override fun onDownloadChanged(downloadManager: DownloadManager, download: Download, finalException: Exception?) {
        when (download.state) {
            Download.STATE_COMPLETED -> {
                // The third completion, for example, updates the same notification to a count of 3
                // instead of adding another.
                completedCount++
                val message = service.getString(R.string.library_offline_downloads_completed_text, completedCount)
                val notification = notificationHelper.buildDownloadCompletedNotification(service, R.drawable.ic_downloaded, null, message)
                // Request code 0 and the same intent are used on every update, so each update
                // reuses one PendingIntent.
                notification.deleteIntent = PendingIntent.getService(
                    service, 0,
                    Intent(service, OfflineVideoDownloadService::class.java).setAction(OfflineVideoDownloadService.DISMISS_COMPLETED_NOTIFICATION_ACTION),
                    PendingIntent.FLAG_IMMUTABLE
                )
                NotificationUtil.setNotification(service, COMPLETED_NOTIFICATION_ID, notification)
            }
            // Offset one past the completed notification's id plus the hash of the download id, so
            // a repeated failure of one download replaces its earlier notification.
            Download.STATE_FAILED -> NotificationUtil.setNotification(
                service, COMPLETED_NOTIFICATION_ID + 1 + download.request.id.hashCode(),
                notificationHelper.buildDownloadFailedNotification(
                    service, R.drawable.ic_download, null, service.getString(R.string.library_offline_download_generic_title_error)
                )
            )
        }
    }

    fun onCompletedNotificationDismissed() {
        completedCount = 0
    }

    private companion object {
        /**
         * One above the foreground notification's id, so the completed notification never replaces
         * the progress one.
         */
        const val COMPLETED_NOTIFICATION_ID = OfflineVideoDownloadService.FOREGROUND_NOTIFICATION_ID + 1
    }
}
