/*
 * Switches the video screen between its three layouts by showing and hiding views and by setting
 * the container width. It remembers the last state applied, so isCollapsed can be read later.
 */
package tv.vhx.video

import android.content.Context
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import tv.vhx.R

/** Lays the video screen out full screen, expanded (the player over its tabs) or collapsed (a mini player). */
class VideoDetailConstraints(context: Context, private val modalWidth: Int) {

    enum class State { FULL_SCREEN, EXPANDED, COLLAPSED }

    /**
     * Stays EXPANDED until applyConstraints is first called.
     */
    private var state = State.EXPANDED

    val isCollapsed: Boolean
        get() = state == State.COLLAPSED

    fun applyConstraints(container: ConstraintLayout, state: State) {
        // Stored first, because the steps below read isCollapsed rather than the parameter.
        this.state = state
        for (id in listOf(R.id.video_info_container, R.id.tab_layout, R.id.view_pager)) {
            container.findViewById<View>(id)?.isVisible = state == State.EXPANDED
        }
        for (id in listOf(R.id.collapsed_info_container, R.id.collapsed_close_button, R.id.video_thumbnail_collapsed)) {
            container.findViewById<View>(id)?.isVisible = isCollapsed
        }
        // The player shows in both FULL_SCREEN and EXPANDED; FULL_SCREEN otherwise hides the
        // details and the collapsed views alike.
        container.findViewById<View>(R.id.player_view)?.isVisible = !isCollapsed
        container.layoutParams?.let {
            // Reassigning the params is what makes the layout apply the new width.
            it.width = if (isCollapsed) modalWidth else ConstraintLayout.LayoutParams.MATCH_PARENT
            container.layoutParams = it
        }
    }
}
