package tv.vhx.search

import android.view.ViewGroup
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DiffUtil
import tv.vhx.R
import tv.vhx.collection.viewholders.VHXListItemHolder
import tv.vhx.extension.inflate
import tv.vhx.lists.Listable

/** The paged video or collection results of a search. */
class SearchResultsAdapter(
    private val onItemActionCallback: (VHXListItemHolder.ListItemAction) -> Unit
) : PagingDataAdapter<Listable, SearchViewHolder>(DiffCallback) {

    private object DiffCallback : DiffUtil.ItemCallback<Listable>() {
        override fun areItemsTheSame(oldItem: Listable, newItem: Listable) =
            oldItem == newItem || (oldItem as? Listable.Item)?.item?.id == (newItem as? Listable.Item)?.item?.id
        override fun areContentsTheSame(oldItem: Listable, newItem: Listable) = oldItem == newItem
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchViewHolder =
        SearchViewHolder.ItemViewHolder(parent.inflate(R.layout.phone_collection_item_layout), onItemActionCallback)

    override fun onBindViewHolder(holder: SearchViewHolder, position: Int) {
        (getItem(position) as? Listable.Item)?.let { (holder as SearchViewHolder.ItemViewHolder).bind(it.item) }
    }
}
