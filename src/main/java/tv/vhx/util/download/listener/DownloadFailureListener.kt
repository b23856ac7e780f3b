/*
 * Restarts a download through DLManager when it ends with an HTTP data source exception. The
 * request id must parse as a Long; other exceptions are ignored.
 */
package tv.vhx.util.download.listener

import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.upstream.HttpDataSource
import tv.vhx.util.download.DLManager

class DownloadFailureListener : DownloadManager.Listener {

    override fun onDownloadChanged(downloadManager: DownloadManager, download: Download, finalException: Exception?) {
        if (finalException is HttpDataSource.HttpDataSourceException) {
            DLManager.download(download.request.id.toLong())
        }
    }

}
