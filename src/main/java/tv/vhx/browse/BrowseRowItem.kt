/*
 * The entries of a Browse row as a sealed type, plus a DiffUtil callback that tells ListAdapter
 * which entries moved or changed.
 */
package tv.vhx.browse

import androidx.recyclerview.widget.DiffUtil
import com.valrebex.player.ott.models.Item
import tv.vhx.api.models.ExtraFile
import tv.vhx.api.models.collection.Collection
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.diff.ItemsDiffCallback

/** An entry of a Browse row: an item, an extra file, or the "see more" cell of its collection. */
sealed class BrowseRowItem {
    data class RowItem(val itemContext: ItemContext<Item>) : BrowseRowItem()

    data class ExtraRowItem(val fileContext: ItemContext<ExtraFile>) : BrowseRowItem()

    data class SeeMoreRowItem(val collection: Collection) : BrowseRowItem()

    object ItemCallback : DiffUtil.ItemCallback<BrowseRowItem>() {
        /**
         * Items compare through ItemsDiffCallback and extra files by id. Any two see-more cells
         * count as the same cell whatever their collection, and entries of different kinds never
         * match.
         */
        override fun areItemsTheSame(oldItem: BrowseRowItem, newItem: BrowseRowItem): Boolean = when {
            oldItem is RowItem && newItem is RowItem -> ItemsDiffCallback.areItemsTheSame(oldItem.itemContext.item, newItem.itemContext.item)
            oldItem is ExtraRowItem && newItem is ExtraRowItem -> oldItem.fileContext.item.id == newItem.fileContext.item.id
            else -> oldItem is SeeMoreRowItem && newItem is SeeMoreRowItem
        }

        /**
         * Items compare contents through ItemsDiffCallback; other kinds use data class equality,
         * so a see-more cell with another collection is redrawn.
         */
        override fun areContentsTheSame(oldItem: BrowseRowItem, newItem: BrowseRowItem): Boolean = when {
            oldItem is RowItem && newItem is RowItem -> ItemsDiffCallback.areContentsTheSame(oldItem.itemContext.item, newItem.itemContext.item)
            else -> oldItem == newItem
        }
    }
}
