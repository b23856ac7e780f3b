/*
 * Shows paged Listable rows. Item rows use the collection item layout and report taps to the
 * callback. The empty-state row uses a message layout with the adapter's empty message. Layout
 * resource ids double as view types, so creating and binding holders stay in step.
 */
package tv.vhx.search

import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DiffUtil
import tv.vhx.R
import tv.vhx.collection.viewholders.VHXListItemHolder
import tv.vhx.extension.inflate
import tv.vhx.lists.Listable

/** The paged video or collection results of a search; an empty list shows [emptyMessage]. */
class SearchResultsAdapter(
    private val onItemActionCallback: (VHXListItemHolder.ListItemAction) -> Unit,
    @StringRes private val emptyMessage: Int = R.string.search_no_results_text
) : PagingDataAdapter<Listable, SearchViewHolder>(DiffCallback) {

    private object DiffCallback : DiffUtil.ItemCallback<Listable>() {
        /**
         * Items match by id, and two empty-state rows match by equality.
         */
        override fun areItemsTheSame(oldItem: Listable, newItem: Listable) =
            oldItem == newItem || (oldItem as? Listable.Item)?.item?.id == (newItem as? Listable.Item)?.item?.id
        override fun areContentsTheSame(oldItem: Listable, newItem: Listable) = oldItem == newItem
    }

    /**
     * peek reads the row without triggering a page load. A null placeholder gets the item layout.
     */
    override fun getItemViewType(position: Int) = if (peek(position) is Listable.EmptyState) R.layout.search_cell_message else R.layout.phone_collection_item_layout

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchViewHolder =
        if (viewType == R.layout.search_cell_message) SearchViewHolder.MessageViewHolder(parent.inflate(viewType))
        else SearchViewHolder.ItemViewHolder(parent.inflate(R.layout.phone_collection_item_layout), onItemActionCallback)

    override fun onBindViewHolder(holder: SearchViewHolder, position: Int) {
        when (val row = getItem(position)) {
            is Listable.Item -> (holder as SearchViewHolder.ItemViewHolder).bind(row.item)
            Listable.EmptyState -> (holder as SearchViewHolder.MessageViewHolder).bind(emptyMessage)
            // A placeholder row has no data yet and is left unbound.
            null -> Unit
        }
    }
}
