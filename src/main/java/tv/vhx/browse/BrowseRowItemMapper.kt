package tv.vhx.browse

import com.valrebex.player.ott.models.Item
import tv.vhx.api.models.ExtraFile
import tv.vhx.ui.item.ItemContext

/** A Browse row entry for an item: extra files get their own cell. */
object BrowseRowItemMapper : (ItemContext<Item>) -> BrowseRowItem {
    override fun invoke(itemContext: ItemContext<Item>): BrowseRowItem = when (val item = itemContext.item) {
        is ExtraFile -> BrowseRowItem.ExtraRowItem(ItemContext(item, itemContext.parent))
        else -> BrowseRowItem.RowItem(itemContext)
    }
}
