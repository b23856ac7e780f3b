/*
 * Renders a State into one recycler view that shows the details adapter followed by the items
 * adapter through a ConcatAdapter. A placeholder shows while the state is loading. The owner sets
 * the layout manager through layoutManager.
 */
package tv.vhx.video

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.core.view.isVisible
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.databinding.ItemContentViewBinding
import tv.vhx.ui.StatefulView
import tv.vhx.ui.item.listing.ItemDetailsAdapter
import tv.vhx.ui.item.listing.ItemsPagingAdapter

/** An item's details followed by its list of items, or a placeholder while they load. */
class ItemContentView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs), StatefulView<ItemContentView.State> {

    /**
     * The inflated layout is attached as a child of this FrameLayout.
     */
    private val binding = ItemContentViewBinding.inflate(LayoutInflater.from(context), this, true)

    var layoutManager: RecyclerView.LayoutManager?
        get() = binding.recyclerView.layoutManager
        set(value) {
            binding.recyclerView.layoutManager = value
        }

    override fun render(state: State) {
        // A new ConcatAdapter is built only when the pair of adapters changes, because replacing
        // the adapter makes the list rebuild all its views. The list comparison checks both
        // adapters in order.
        if ((binding.recyclerView.adapter as? ConcatAdapter)?.adapters != listOf(state.detailsAdapter, state.itemsAdapter)) {
            binding.recyclerView.adapter = ConcatAdapter(state.detailsAdapter, state.itemsAdapter)
        }
        binding.placeholder.isVisible = state.isLoading
    }

    data class State(
        val detailsAdapter: ItemDetailsAdapter,
        val itemsAdapter: ItemsPagingAdapter,
        val isLoading: Boolean,
    )
}
