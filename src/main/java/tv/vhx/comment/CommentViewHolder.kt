/*
 * Binds one comment-list row from a CommentItem. Top-level comments show content, user name, a
 * relative time, a reply count and a reply label. Replies get an indented avatar and omit both the
 * count and the label. Blocked items replace content and name with fixed strings. Views are looked
 * up once per holder and may be absent, so every write is null-safe, while the no-content helpers
 * look their view up on each call.
 */
package tv.vhx.comment

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.video.comment.Comment
import tv.vhx.comment.CommentsPagingAdapter.CommentItem
import tv.vhx.ui.AvatarView
import tv.vhx.util.SizeHelper
import tv.vhx.util.time.ReadableRelativeTimeSpan

class CommentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val commentContent: TextView? = itemView.findViewById(R.id.comment_content)
    private var commentUser: TextView? = itemView.findViewById(R.id.comment_user)
    private var commentAmountText: TextView? = itemView.findViewById(R.id.comments_amount)
    private var commentAvatar: AvatarView? = itemView.findViewById(R.id.comment_avatar)
    var commentAnchor: View? = itemView.findViewById(R.id.comment_anchor)

    /**
     * Returns null only when a Reply arrives and the content view is missing. Other CommentItem
     * kinds bind nothing.
     */
    fun bind(item: CommentItem): Unit? {
        return when (item) {
            is CommentItem.Comment -> bindComment(item.comment, item.isBlocked)
            is CommentItem.Reply -> bindReply(item.comment, item.isBlocked)
            else -> Unit
        }
    }

    private fun bindComment(comment: Comment, isBlocked: Boolean = false, showNumberOfReplies: Boolean = true) {
        // Blocked items still show the time and reply count, and avatar initials still come from
        // the real userName below.
        if (isBlocked) {
            commentContent?.text = VHXApplication.getString(R.string.item_details_comments_blocked_comment)
            commentUser?.text = VHXApplication.getString(R.string.item_details_comments_blocked_user)
        }
        else {
            // Display comment text
            commentContent?.text = comment.content.trim { it <= ' ' }
            // Display name of user that made the comment
            commentUser?.text = comment.userName
        }

        // Display summary of replies, if any
        val replies = comment.numberOfReplies

        // Generate the comment time & replies text
        var summaryTextToSet = getTime(comment.createdAt)

        if (showNumberOfReplies) {
            // Exactly one reply uses the singular string. Zero and several replies use the plural,
            // but zero is dropped two lines below.
            val repliesText = if (replies == 1) {
                itemView.resources.getString(R.string.item_details_comments_replies_count_text)
            } else {
                itemView.resources.getString(R.string.item_details_comments_replies_count_plural_text)
            }

            val replyTextToShow = String.format(repliesText, replies)
            val repliesSummary = if (replies <= 0) "" else " • $replyTextToShow"
            val replyButton =
                " • " + itemView.context.getString(R.string.item_details_comments_reply_button)

            // Concat all the text segments
            summaryTextToSet = summaryTextToSet + repliesSummary + replyButton
        }

        commentAmountText?.text = summaryTextToSet

        // also runs its block even when avatar or small is null, so initials are always set and
        // loadAvatarFromUrl can receive null.
        comment.avatar?.small.also {

            commentAvatar?.setInitialsFromString(comment.userName)
            commentAvatar?.loadAvatarFromUrl(it)

        }

    }

    private fun bindReply(comment: Comment, isBlocked: Boolean): Unit? {
        // Binds nothing when the content view is missing.
        return commentContent?.let {
            // Add padding for replies
            val params = commentAvatar?.layoutParams as? ViewGroup.MarginLayoutParams
            params?.let {
                it.leftMargin = SizeHelper.getPixels(commentAvatar?.context, 48f)
            }
            commentAvatar?.layoutParams = params

            bindComment(comment, isBlocked, showNumberOfReplies = false)
        }
    }

    private fun getTime(createdAt: Date): String {

        // To find the time delta, subtract comment 'createdAt' time from now
        val referenceCalendar = Calendar.getInstance()
        val now = referenceCalendar.time

        // Milliseconds from creation to now. A creation time in the future gives a negative delta.
        val delta = now.time - createdAt.time

        // If the diff between times is less than 1 minute, show 'now' to user
        return if (TimeUnit.MILLISECONDS.toSeconds(delta) < 60) {
            // Under 60 whole seconds shows the 'now' string. For example, 45,000 ms is 45 s.
            // Negative deltas also land here.
            itemView.context.getString(R.string.general_time_since_now_format)
        } else {
            // Use handy utility to generate pretty time string
            val timeString =
                ReadableRelativeTimeSpan.fromMilliseconds(delta)
            // For example, a 90,000 ms delta goes to ReadableRelativeTimeSpan, and its text fills
            // the past-time format.
            itemView.context.getString(R.string.general_time_since_past_format, timeString)
        }
    }

    fun getNoContentMessage(): String {
        // Returns an empty string when the message view or its text is absent.
        return itemView.findViewById<TextView>(R.id.no_comments_message_textview)?.text?.toString() ?: ""
    }

    fun setNoContentMessage(value: String) {
        itemView.findViewById<TextView>(R.id.no_comments_message_textview)?.text = value
    }

    companion object {
        /**
         * Distinct integer codes; this class does not use them itself.
         */
        const val COMMENTS = 14
        const val NO_COMMENTS = 15
        const val ERROR = 17
        const val REPLY = 18
    }

}
