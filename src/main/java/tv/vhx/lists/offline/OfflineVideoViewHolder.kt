/*
 * Binds one offline video cell in two steps: the video's thumbnail, title and parent name, then
 * its download icon, progress bar, cancel button, status text and colour. bind runs both steps,
 * and bindDownloadState can also be called on its own to refresh only the download views.
 */
package tv.vhx.lists.offline

import android.graphics.drawable.Drawable
import android.os.Build
import android.text.format.Formatter
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.offline.Download
import tv.vhx.R
import tv.vhx.api.models.item.getListThumbnailOrBlank
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.databinding.OfflineVideoCellBinding
import tv.vhx.util.download.resolveDownloadIconResource
import tv.vhx.util.imaging.ImageHelper
import tv.vhx.util.ui.theme.ThemeManager

class OfflineVideoViewHolder(val binding: OfflineVideoCellBinding) : RecyclerView.ViewHolder(binding.root) {

    fun bind(videoWithDownload: OfflineVideoWithDownload) {
        bindOfflineVideo(videoWithDownload.video)
        // The unmet requirement flags come from the same wrapper, so icon and text always agree.
        bindDownloadState(videoWithDownload, videoWithDownload.requirementsNotMet)
    }

    fun bindOfflineVideo(offlineVideo: OfflineVideo) {
        ImageHelper.load(
            binding.offlineVideoThumb,
            offlineVideo.getListThumbnailOrBlank(),
        )
        binding.offlineVideoTitle.text = offlineVideo.title
        binding.offlineVideoCollection.text = offlineVideo.parentName
    }

    fun bindDownloadState(videoWithDownload: OfflineVideoWithDownload, notMetRequirements: Int) {
        // A null resource clears the icon, so a recycled holder does not keep the previous row's
        // drawable.
        val iconDrawableRes = videoWithDownload.state.resolveDownloadIconResource(notMetRequirements)
        val iconDrawable: Drawable? = iconDrawableRes?.let { drawableRes ->
            ContextCompat.getDrawable(itemView.context, drawableRes)
        }
        binding.offlineVideoStateIcon.setImageDrawable(iconDrawable)

        // The bar stays visible for every state except completed, including queued and stopped.
        binding.offlineVideoProgress.isGone = videoWithDownload.state == Download.STATE_COMPLETED
        val percentDownloaded = videoWithDownload.percentDownloaded
        // The animated setProgress overload exists only from API 24, so older devices jump
        // straight to the value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            binding.offlineVideoProgress.setProgress(percentDownloaded, true)
        } else {
            binding.offlineVideoProgress.progress = percentDownloaded
        }

        // Cancel appears for failed downloads and for stopped ones.
        binding.offlineVideoCancel.isVisible = videoWithDownload.failed || videoWithDownload.state == Download.STATE_STOPPED
        binding.offlineVideoStateText.text = resolveStateText(videoWithDownload, notMetRequirements)
        binding.offlineVideoStateText.setTextColor(resolveStateTextColor(videoWithDownload.state))
    }

    private fun resolveStateText(videoWithDownload: OfflineVideoWithDownload, notMetRequirements: Int): String {
        // Low two bits are the network requirement flags
        val waitingWifi = notMetRequirements and 3 != 0
        // A queued download reads as waiting for wifi when either network bit is set, e.g. flags 1
        // or 2; other bits alone leave the plain queued text.
        return when (videoWithDownload.state) {
            Download.STATE_QUEUED -> if (waitingWifi) {
                itemView.context.getString(R.string.library_offline_waiting_wifi_button)
            } else {
                itemView.context.getString(R.string.library_offline_queued_button)
            }
            Download.STATE_DOWNLOADING,
            Download.STATE_REMOVING,
            Download.STATE_RESTARTING -> if (videoWithDownload.completed)
                itemView.context.getString(R.string.library_offline_syncing_text)
            else
                "${itemView.context.getString(R.string.library_offline_syncing_text)} • ${videoWithDownload.percentDownloaded}%"

            // Completed rows show the downloaded size instead of a status word.
            Download.STATE_COMPLETED -> {
                Formatter.formatShortFileSize(
                    itemView.context,
                    videoWithDownload.bytesDownloaded,
                )
            }
            else -> itemView.context.getString(R.string.library_offline_stopped_text)
        }
    }

    /**
     * Completed rows use the theme's secondary text colour, and every other state uses a fixed
     * colour resource.
     */
    private fun resolveStateTextColor(@Download.State state: Int): Int {
        return if (state == Download.STATE_COMPLETED) {
            ThemeManager.getAttributeColor(itemView.context, R.attr.secondaryTextColor)
        } else {
            ContextCompat.getColor(itemView.context, R.color.offline_video_subtitle)
        }
    }
}
