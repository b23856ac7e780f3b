/*
 * Turns the list of VideoDetailTab values into full-size pager pages and also gives them to the
 * floating tab layout as tabs. Each page's view type is its tab id: the comments id gets a
 * CommentsView built on the one commentsPagingAdapter, and any other id gets an ItemContentView.
 * Once the adapter is attached to a RecyclerView, it asks the callback to start feeding it the tab
 * list.
 */
package tv.vhx.video

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.valrebex.android.floatingtablayout.FloatingTab
import com.valrebex.android.floatingtablayout.FloatingTabLayout
import tv.vhx.comment.CommentsPagingAdapter
import tv.vhx.comment.CommentsView

/** The pages of the video screen's pager, one view per [VideoDetailTab]. */
class VideoPagerAdapter(private val callback: Callback) :
    ListAdapter<VideoDetailTab, VideoPagerAdapter.PageHolder>(TabDiff), FloatingTabLayout.TabAdapter {

    interface Callback {
        fun onAttached(adapter: VideoPagerAdapter)
        fun onCommentsAction(action: CommentsPagingAdapter.Action)
    }

    class PageHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * One paging adapter lasts as long as this adapter; every comments page created uses it, and
     * its actions go to the callback.
     */
    val commentsPagingAdapter = CommentsPagingAdapter(callback::onCommentsAction)

    override fun getTab(position: Int): FloatingTab = getItem(position)

    /**
     * Tab ids are distinct view ids, so they also serve as view types; for example,
     * R.id.tab_comments selects CommentsView in onCreateViewHolder.
     */
    override fun getItemViewType(position: Int) = getItem(position).id

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageHolder {
        val view = if (viewType == tv.vhx.R.id.tab_comments) CommentsView(parent.context, commentsPagingAdapter) else ItemContentView(parent.context)
        // Pages must fill the pager, so the params are set before the holder wraps the view.
        view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return PageHolder(view)
    }

    override fun onBindViewHolder(holder: PageHolder, position: Int) {
        // The casts hold because the view type is the tab id, and onCreateViewHolder picks the
        // view class from that id.
        when (val tab = getItem(position)) {
            is VideoDetailTab.PlaybackSettingsTab -> (holder.itemView as ItemContentView).render(tab.state.itemContentViewState)
            is VideoDetailTab.CommentsTab -> (holder.itemView as CommentsView).render(tab.state)
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Runs after super; until the callback's collection delivers a list, the pager has no
        // pages.
        callback.onAttached(this)
    }

    private object TabDiff : DiffUtil.ItemCallback<VideoDetailTab>() {
        /**
         * Tabs match by id, so a new state for the same tab updates its existing page; contents
         * compare by data-class equality.
         */
        override fun areItemsTheSame(oldItem: VideoDetailTab, newItem: VideoDetailTab) = oldItem.id == newItem.id
        override fun areContentsTheSame(oldItem: VideoDetailTab, newItem: VideoDetailTab) = oldItem == newItem
        // a changed tab is bound again in its own page: a second page made for the change would hold the same lists and be left unlaid-out
        override fun getChangePayload(oldItem: VideoDetailTab, newItem: VideoDetailTab) = newItem
    }
}
