/*
 * Binds comment and reply items to comment cells. A tap is sent as SelectedComment and a long
 * press as LongPressedComment, each with the item's comment. Items are matched by comment id and
 * compared by full equality.
 */
package tv.vhx.comment

import android.view.ViewGroup
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DiffUtil
import tv.vhx.R
import tv.vhx.extension.inflate

/** Lists a video's comments and reports taps and long presses on them. */
class CommentsPagingAdapter(private val onAction: (Action) -> Unit) :
    PagingDataAdapter<CommentsPagingAdapter.CommentItem, CommentViewHolder>(DiffCallback) {

    sealed class CommentItem {
        abstract val comment: tv.vhx.api.models.video.comment.Comment
        /**
         * isBlocked is part of data equality, so toggling it redraws the cell.
         */
        data class Comment(override val comment: tv.vhx.api.models.video.comment.Comment, val isBlocked: Boolean = false) : CommentItem()
        data class Reply(override val comment: tv.vhx.api.models.video.comment.Comment, val isBlocked: Boolean = false) : CommentItem()
    }

    sealed class Action {
        class SelectedComment(val comment: tv.vhx.api.models.video.comment.Comment) : Action()
        class LongPressedComment(val comment: tv.vhx.api.models.video.comment.Comment) : Action()
        object Retry : Action()
    }

    private object DiffCallback : DiffUtil.ItemCallback<CommentItem>() {
        /**
         * A Comment and a Reply holding the same comment id count as the same item.
         */
        override fun areItemsTheSame(oldItem: CommentItem, newItem: CommentItem) = oldItem.comment.id == newItem.comment.id
        override fun areContentsTheSame(oldItem: CommentItem, newItem: CommentItem) = oldItem == newItem
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = CommentViewHolder(parent.inflate(R.layout.comment_cell))

    override fun onBindViewHolder(holder: CommentViewHolder, position: Int) {
        // The item is null while a placeholder is shown; such a cell gets no binding or listeners.
        val item = getItem(position) ?: return
        holder.bind(item)
        holder.itemView.setOnClickListener { onAction(Action.SelectedComment(item.comment)) }
        // Returning true consumes the long press, so no tap follows it.
        holder.itemView.setOnLongClickListener { onAction(Action.LongPressedComment(item.comment)); true }
    }
}
