/*
 * Lists offline videos with DiffUtil. Rows with the same video id count as one row, and that row
 * is redrawn when the whole value differs. Each bind fills the cell and sets three click targets
 * that pass that row's value to the matching callback.
 */
package tv.vhx.lists.offline

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import tv.vhx.databinding.OfflineVideoCellBinding

/** The downloaded and downloading videos: a click on a video opens it, its icon acts on the download and cancel removes it. */
class OfflineVideosAdapter(
    private val onVideoClicked: (OfflineVideoWithDownload) -> Unit,
    private val onDownloadButtonClicked: (OfflineVideoWithDownload) -> Unit,
    private val onCancelClicked: (OfflineVideoWithDownload) -> Unit,
) : ListAdapter<OfflineVideoWithDownload, OfflineVideoViewHolder>(DiffCallback) {

    private object DiffCallback : DiffUtil.ItemCallback<OfflineVideoWithDownload>() {
        /**
         * Identity is the video id, so a progress change updates the row in place instead of
         * removing and re-adding it.
         */
        override fun areItemsTheSame(oldItem: OfflineVideoWithDownload, newItem: OfflineVideoWithDownload) = oldItem.video.id == newItem.video.id
        override fun areContentsTheSame(oldItem: OfflineVideoWithDownload, newItem: OfflineVideoWithDownload) = oldItem == newItem
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        OfflineVideoViewHolder(OfflineVideoCellBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: OfflineVideoViewHolder, position: Int) {
        val videoWithDownload = getItem(position)
        holder.bind(videoWithDownload)
        // Listeners are set on every bind so a recycled cell reports the value it now shows, not
        // the one it held before.
        holder.binding.root.setOnClickListener { onVideoClicked(videoWithDownload) }
        holder.binding.offlineVideoStateIcon.setOnClickListener { onDownloadButtonClicked(videoWithDownload) }
        holder.binding.offlineVideoCancel.setOnClickListener { onCancelClicked(videoWithDownload) }
    }
}
