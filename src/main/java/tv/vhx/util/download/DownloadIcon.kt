package tv.vhx.util.download

import androidx.annotation.DrawableRes
import com.google.android.exoplayer2.offline.Download
import tv.vhx.R

/** The icon of a download state (null: not downloaded), or null while the download is being removed. */
@DrawableRes
fun Int?.resolveDownloadIconResource(notMetRequirements: Int): Int? = when (this) {
    null, Download.STATE_STOPPED, Download.STATE_FAILED -> R.drawable.ic_download
    Download.STATE_QUEUED -> if (notMetRequirements and 3 != 0) R.drawable.ic_download_waiting else R.drawable.ic_downloading
    Download.STATE_DOWNLOADING, Download.STATE_RESTARTING -> R.drawable.ic_downloading
    Download.STATE_COMPLETED -> R.drawable.ic_downloaded
    else -> null
}
