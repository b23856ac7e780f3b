/*
 * Draws a sticky header over a RecyclerView whose ConcatAdapter mixes filter adapters and option
 * adapters, so an expanded filter's row stays pinned at the top while its options scroll beneath.
 * On every frame onDrawOver finds the top child and resolves the SearchFiltersAdapter that owns
 * it. It then rebinds a private header holder with that adapter's state, measures and lays it out,
 * and draws it pushed up when the next filter row reaches it. getHeaderItem sets isShowingHeader,
 * which the touch listener reads to decide whether to capture taps on the drawn header and call
 * onHeaderClick.
 */
package tv.vhx.search.filter

import android.graphics.Canvas
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.max
import tv.vhx.R
import tv.vhx.util.ui.theme.ThemeManager

class ExpandedFilterItemDecoration(
    rv: RecyclerView,
    val adapter: ConcatAdapter,
    onHeaderClick: () -> Unit
) : RecyclerView.ItemDecoration() {

    /**
     * Not attached to the RecyclerView; it is only measured, laid out and drawn by hand in
     * onDrawOver.
     */
    val headerViewHolder: SearchFiltersAdapter.FilterViewHolder
    /**
     * Written only by getHeaderItem during drawing, so touch handling reflects the last drawn
     * frame.
     */
    var isShowingHeader: Boolean = false
        private set

    init {
        rv.addOnItemTouchListener(OnItemTouchListener(onHeaderClick))

        val view = LayoutInflater.from(rv.context)
            .inflate(R.layout.row_parent_filter, rv, false)

        headerViewHolder = SearchFiltersAdapter.FilterViewHolder(view)
        headerViewHolder.itemView.setBackgroundColor(
            ThemeManager.getAttributeColor(
                rv.context,
                R.attr.appBackground,
                0
            )
        )
        // Copies the list's left, top and right padding so the header content lines up with the
        // rows, with no bottom padding.
        headerViewHolder.itemView.setPadding(rv.paddingLeft, rv.paddingTop, rv.paddingRight, 0)
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        // An empty list has no top child, so nothing is drawn.
        val firstChild = parent.getChildAt(0) ?: return

        val firstChildHolder = parent.getChildViewHolder(firstChild)
        val adapter = getHeaderItem(firstChildHolder) ?: return

        this.headerViewHolder.bind(
            adapter.filter,
            isExpanded = adapter.isExpanded,
            selectedSubFiltersCount = adapter.selectedSubFiltersCount,
            isHeader = true
        )

        // must compute header view's position/size for every frame
        val headerView = headerViewHolder.itemView
        layoutHeader(parent, headerView, firstChild)

        // check if the item below the header view is a filter view holder
        val nextFilter1 = getFilterViewHolderAt(parent, 1)
        // check if another header exists further down the tree... ugly
        val nextFilter2 = getFilterViewHolderAt(parent, 2)

        drawHeader(c, nextFilter1 ?: nextFilter2)
    }

    private fun getHeaderItem(firstHolder: RecyclerView.ViewHolder): SearchFiltersAdapter? {
        // Reset first so every early return below leaves the header marked as hidden for touch
        // handling.
        isShowingHeader = false
        val concatPosition = firstHolder.absoluteAdapterPosition
        if (concatPosition == RecyclerView.NO_POSITION) return null

        var parentAdapter: SearchFiltersAdapter? = null

        val adapters = adapter.adapters
        when (firstHolder) {
            is SearchFiltersAdapter.FilterViewHolder -> {
                parentAdapter = adapters.getOrNull(concatPosition) as? SearchFiltersAdapter
            }

            is SearchFilterOptionsAdapter.SearchFilterOptionViewHolder -> {
                val position = firstHolder.bindingAdapterPosition
                if (position == RecyclerView.NO_POSITION) return null
                // Steps back from the option to the row just above its block; for example, an
                // option at concat position 3 that is position 2 in its own adapter gives 3 - 2 -
                // 1 = 0, which is then used as an index into adapters.
                val index = concatPosition - position - 1
                parentAdapter = adapters.getOrNull(index) as? SearchFiltersAdapter
            }

            else -> return null
        }

        // A collapsed owner gives no header, so nothing is drawn and taps fall through to the
        // list.
        isShowingHeader = parentAdapter?.isExpanded == true
        return if (isShowingHeader) parentAdapter else null
    }

    private fun getFilterViewHolderAt(
        recyclerView: RecyclerView,
        position: Int
    ): SearchFiltersAdapter.FilterViewHolder? {
        val child = recyclerView.getChildAt(position) ?: return null
        val childViewHolder = recyclerView.getChildViewHolder(child)

        return childViewHolder as? SearchFiltersAdapter.FilterViewHolder
    }

    private fun layoutHeader(rv: RecyclerView, headerView: View, firstChild: View) {
        val widthSpec = View.MeasureSpec.makeMeasureSpec(rv.width, View.MeasureSpec.EXACTLY)
        val heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        headerView.measure(widthSpec, heightSpec)

        // The header spans the first child's horizontal extent and is pinned at the top edge, so
        // its bottom equals its measured height.
        val adaptedWidth = firstChild.left
        val top = 0
        val right = firstChild.right
        val bottom = top + headerView.measuredHeight
        headerView.layout(adaptedWidth, top, right, bottom)
    }

    private fun drawHeader(canvas: Canvas, nextFilterViewHolder: SearchFiltersAdapter.FilterViewHolder?) {
        canvas.save()
        if (nextFilterViewHolder == null) {
            canvas.translate(0f, 0f)
        } else {
            // Pushes the header up by its overlap with the next filter row; with header bottom 120
            // and next top 80 it moves up 40, and when the next top is at or below 120 the max
            // yields 0.
            canvas.translate(
                0f,
                -max(0f, headerViewHolder.itemView.bottom.toFloat() - nextFilterViewHolder.itemView.top.toFloat())
            )
        }
        this.headerViewHolder.itemView.draw(canvas)
        canvas.restore()
    }

    inner class OnItemTouchListener(val onHeaderClick: () -> Unit) : RecyclerView.OnItemTouchListener {
        private var allowIntercept = true

        override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
            // A child that asked the parent not to intercept keeps this listener from stealing its
            // gesture.
            if (!allowIntercept) return false
            if (!isShowingHeader) return false

            val action = e.action
            val headerView = headerViewHolder.itemView
            // Only DOWN and UP inside the header are captured; capturing DOWN routes the rest of
            // that gesture to onTouchEvent instead of the rows drawn under the header.
            return intersect(headerView, e.x, e.y) && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN)
        }

        override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
            if (e.action == MotionEvent.ACTION_UP) {
                val headerView = headerViewHolder.itemView
                if (intersect(headerView, e.x, e.y)) {
                    headerView.isPressed = false
                    onHeaderClick()
                    return
                }
            }

            // The pressed state follows DOWN only, so a move, cancel, or UP outside the header
            // clears it.
            headerViewHolder.itemView.isPressed = e.action == MotionEvent.ACTION_DOWN
        }

        override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
            allowIntercept = !disallowIntercept
        }

        // checks whether the touch point, truncated to whole pixels, lies within the view bounds
        private fun intersect(view: View, x: Float, y: Float): Boolean {
            return view.left <= x.toInt() && x.toInt() <= view.right && view.top <= y.toInt() && y.toInt() <= view.bottom
        }
    }
}
