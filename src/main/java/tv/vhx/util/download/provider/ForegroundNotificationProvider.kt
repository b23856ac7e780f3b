/*
 * Builds the download service's progress notification from the current downloads through the
 * shared notification helper. notMetRequirements is passed on so the helper can show downloads
 * that are waiting.
 */
package tv.vhx.util.download.provider

import android.app.Notification
import android.content.Context
import com.google.android.exoplayer2.offline.Download
import com.valrebex.player.offline.DownloadUtil
import tv.vhx.R

/** The download service's foreground notification: the progress of the running downloads. */
class ForegroundNotificationProvider {
    fun getForegroundNotification(context: Context, downloads: List<Download>, notMetRequirements: Int): Notification =
        DownloadUtil.getInstance().downloadNotificationHelper
            .buildProgressNotification(context, R.drawable.ic_downloading, null, null, downloads, notMetRequirements)
}
