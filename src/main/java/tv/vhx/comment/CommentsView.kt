/*
 * Lays out a comments list filling the space above the comment box. render disables the box while
 * posting and routes each send to the state's action handler. A send becomes a post, or a
 * permission request when commenting is not allowed.
 */
package tv.vhx.comment

import android.content.Context
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.video.VideoDetailTab

/** The comments tab of a video: the paged comments over the comment box. */
class CommentsView(context: Context, commentsAdapter: CommentsPagingAdapter) : LinearLayout(context) {

    sealed class CommentsAction {
        class Post(val content: String) : CommentsAction()
        object RequestPermission : CommentsAction()
        object Dismiss : CommentsAction()
    }

    private val commentBox = CommentBox(context)

    init {
        orientation = VERTICAL
        // Height 0 with weight 1 lets the list take all the space the box leaves.
        addView(RecyclerView(context).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = commentsAdapter
        }, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        addView(commentBox, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
    }

    fun render(state: VideoDetailTab.CommentsTab.State) {
        commentBox.isEnabled = !state.isPosting
        // Set again on each render, so a send uses the newest state's canComment and handler.
        commentBox.setOnSendListener { content ->
            state.onViewAction(if (state.canComment) CommentsAction.Post(content) else CommentsAction.RequestPermission)
        }
    }
}
