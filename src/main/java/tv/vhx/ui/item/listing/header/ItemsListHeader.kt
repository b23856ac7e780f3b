package tv.vhx.ui.item.listing.header

import com.valrebex.player.ott.models.Item
import tv.vhx.ui.item.ItemContext

/** The row above an items list: the season chooser of a series, or the sort button. */
sealed class ItemsListHeader {
    data class SelectionListHeader(val itemContext: ItemContext<Item>) : ItemsListHeader()
    object SortListHeader : ItemsListHeader()
}
