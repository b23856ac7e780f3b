/*
 * Models each page of the video pager as a FloatingTab whose id is a view id and whose icon is a
 * drawable. Each tab carries a data-class state, and the pager's diffing compares that state to
 * decide when to redraw a page.
 */
package tv.vhx.video

import com.valrebex.android.floatingtablayout.FloatingTab
import tv.vhx.R
import tv.vhx.comment.CommentsView

/** The pages under the player: the video's details with its playlist, and its comments. */
sealed class VideoDetailTab(override val id: Int, override val iconResId: Int) : FloatingTab {

    data class PlaybackSettingsTab(val state: State) : VideoDetailTab(R.id.tab_video_info, R.drawable.ic_tab_info) {
        data class State(val itemContentViewState: ItemContentView.State)
    }

    data class CommentsTab(val state: State) : VideoDetailTab(R.id.tab_comments, R.drawable.ic_tab_comments) {
        /**
         * onViewAction is a function, so two states are equal only when their functions compare
         * equal.
         */
        data class State(
            val canComment: Boolean,
            val isPosting: Boolean,
            val onViewAction: (CommentsView.CommentsAction) -> Unit,
        )
    }
}
