/*
 * Feeds a RecyclerView from paged ListItem values, where each entry is either an item with its
 * context or a header row. Layouts for both kinds come from the mutable viewType, which is read
 * when a holder is created, so changing it affects only holders created afterwards. Clicks on item
 * rows and on headers are wrapped in ItemsListAction values and passed to the single onAction
 * callback.
 */
package tv.vhx.ui.item.listing

import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.collection.viewholders.VHXListItemHolder
import tv.vhx.databinding.ListHeaderRowBinding
import tv.vhx.extension.inflate
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.listing.header.ItemsListHeader
import tv.vhx.util.diff.ItemsDiffCallback

/** A paged list of items, as rows or cells after [viewType], under an optional header. */
class ItemsPagingAdapter(private val onAction: (ItemsListAction) -> Unit) :
    PagingDataAdapter<ItemsPagingAdapter.ListItem, RecyclerView.ViewHolder>(ListItemCallback) {

    var viewType: ItemViewType = ItemViewType.Row()

    /**
     * peek reads the entry without triggering a page load, and an unloaded placeholder is null, so
     * it counts as an item.
     */
    override fun getItemViewType(position: Int): Int = if (peek(position) is ListItem.Header) HEADER else ITEM

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        // this.viewType is the adapter's layout choice, not the int parameter of this method.
        HEADER -> HeaderViewHolder(ListHeaderRowBinding.bind(parent.inflate(this.viewType.headerLayoutId)))
        else -> VHXListItemHolder(parent.inflate(this.viewType.itemLayoutId), true).apply {
            onItemActionCallback = { onAction(ItemsListAction.ListItemAction(it)) }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val listItem = getItem(position)) {
            is ListItem.Item -> (holder as VHXListItemHolder).bind(listItem.itemContext)
            is ListItem.Header -> (holder as HeaderViewHolder).bind(listItem.header)
            // A placeholder that is not yet loaded clears an item holder, and a header holder is
            // left as is.
            null -> (holder as? VHXListItemHolder)?.clear()
        }
    }

    private inner class HeaderViewHolder(private val binding: ListHeaderRowBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(header: ItemsListHeader) {
            binding.listSelectButton.isVisible = header is ItemsListHeader.SelectionListHeader
            binding.listSelectButton.text = (header as? ItemsListHeader.SelectionListHeader)?.itemContext?.item?.title
            binding.listSortButton.isVisible = header is ItemsListHeader.SortListHeader
            // The row and its select button both send the same header action.
            binding.root.setOnClickListener { onAction(ItemsListAction.HeaderAction(header)) }
            binding.listSelectButton.setOnClickListener { onAction(ItemsListAction.HeaderAction(header)) }
        }
    }

    sealed class ListItem {
        data class Item(val itemContext: ItemContext<com.valrebex.player.ott.models.Item>) : ListItem()
        data class Header(val header: ItemsListHeader) : ListItem()
    }

    internal object ListItemCallback : DiffUtil.ItemCallback<ListItem>() {
        /**
         * Two items match by the shared item diff rule. Any two headers count as the same entry,
         * so a changed header is rebound in place.
         */
        override fun areItemsTheSame(oldItem: ListItem, newItem: ListItem): Boolean =
            if (oldItem is ListItem.Item && newItem is ListItem.Item) ItemsDiffCallback.areItemsTheSame(oldItem.itemContext.item, newItem.itemContext.item)
            else oldItem is ListItem.Header && newItem is ListItem.Header

        override fun areContentsTheSame(oldItem: ListItem, newItem: ListItem): Boolean = oldItem == newItem
    }

    private companion object {
        const val HEADER = 0
        const val ITEM = 1
    }
}
