/*
 * View holders for the search results list, sealed so an adapter can match on three row kinds: a
 * content item delegated to the shared list item holder, a message row showing a string resource,
 * and a loading row with no binding.
 */
package tv.vhx.search

import android.view.View
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import com.valrebex.player.ott.models.Item
import tv.vhx.collection.viewholders.VHXListItemHolder
import tv.vhx.databinding.SearchCellMessageBinding
import tv.vhx.ui.item.ItemContext

sealed class SearchViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    class ItemViewHolder(
        itemView: View,
        onItemActionCallback: (VHXListItemHolder.ListItemAction) -> Unit
    ) : SearchViewHolder(itemView) {

        private val listItemHolder: VHXListItemHolder =
            VHXListItemHolder(itemView, true)
                .apply {
                    // Hands the caller's callback to the wrapped holder, so item actions from this
                    // row reach whoever built the view holder.
                    this.onItemActionCallback = onItemActionCallback
                }

        fun bind(item: Item) {
            // The shared list item holder binds from an ItemContext, so each item is wrapped
            // before binding.
            listItemHolder.bind(ItemContext(item))
        }
    }

    class MessageViewHolder(itemView: View) : SearchViewHolder(itemView) {

        private val binding = SearchCellMessageBinding.bind(itemView)

        fun bind(@StringRes messageResourceId: Int) {
            binding.searchMessage.setText(messageResourceId)
        }
    }

    class LoadingViewHolder(itemView: View) : SearchViewHolder(itemView)
}
