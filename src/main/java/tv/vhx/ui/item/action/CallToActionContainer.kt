/*
 * Shows call-to-action buttons as a RecyclerView whose adapter is created in init and filled by
 * render through submitList. Tablets get a two-column grid, where a lone button spans both columns
 * and left-column items get right padding. Other devices get a single vertical list, and every
 * item gets bottom padding.
 */
package tv.vhx.ui.item.action

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.NoWhenBranchMatchedException
import tv.vhx.R
import tv.vhx.ui.StatefulView
import tv.vhx.util.Device

class CallToActionContainer @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
) : RecyclerView(context, attrs, defStyle), StatefulView<CallToActionContainer.State> {

    /**
     * render only acts while the adapter is a CallToActionAdapter; if another adapter has been
     * set, the incoming state is dropped.
     */
    override fun render(state: State) {
        if (adapter is CallToActionAdapter) {
            (adapter as CallToActionAdapter).submitList(state.callToActionStates)
        }
    }

    init {
        layoutManager = when {
            Device.isTablet -> GridLayoutManager(context, 2).apply {
                // A single action spans both columns
                spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    // Example: with one item, getSpanSize returns 2 so the button fills the row.
                    // With three items, each takes one column, which gives two rows.
                    override fun getSpanSize(pos: Int): Int {
                        val totalCount = adapter?.itemCount ?: null
                        return if (totalCount == 1) {
                            2
                        } else {
                            1
                        }
                    }
                }
            }
            !Device.isTablet -> LinearLayoutManager(context)
            else -> throw NoWhenBranchMatchedException()
        }
        adapter = CallToActionAdapter()

        addItemDecoration(CallToActionItemDecoration())
    }

    data class State(val callToActionStates: List<CallToActionButton.State>)

    class CallToActionItemDecoration : ItemDecoration() {
        override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
        ) {
            // Even adapter positions sit in the left column of the two-span grid, so positions 0
            // and 2 get right padding while 1 does not. When there is only one item, it spans the
            // row and gets no right padding.
            when {
                Device.isTablet &&
                        state.itemCount > 1 &&
                        (parent.getChildAdapterPosition(view)) % 2 == 0 -> {
                    // Place padding on the right of all items except ones that are in the second column
                    outRect.also {
                        it.right =
                                view.context.resources.getDimensionPixelSize(R.dimen.browse_item_padding)
                    }
                }
            }

            // Give everyone padding on the bottom
            outRect.also {
                it.bottom =
                        view.context.resources.getDimensionPixelSize(R.dimen.browse_item_padding)
            }
        }
    }
}
