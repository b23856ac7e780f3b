/*
 * Puts a list item holder's action and a header under one sealed type, so both can go through the
 * same handler.
 */
package tv.vhx.ui.item.listing

import tv.vhx.collection.viewholders.VHXListItemHolder
import tv.vhx.ui.item.listing.header.ItemsListHeader

sealed class ItemsListAction {
    class ListItemAction(val listItemAction: VHXListItemHolder.ListItemAction) : ItemsListAction()
    class HeaderAction(val header: ItemsListHeader) : ItemsListAction()
}
