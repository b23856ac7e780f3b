package tv.vhx.browse

/** A featured row entry replaced by its live-polled update, if there is one. */
object LiveRowItemUpdater : (BrowseRowItem, Map<Long, BrowseRowItem>) -> BrowseRowItem {
    override fun invoke(rowItem: BrowseRowItem, updates: Map<Long, BrowseRowItem>): BrowseRowItem =
        (rowItem as? BrowseRowItem.RowItem)?.let { updates[it.itemContext.item.id] } ?: rowItem
}
