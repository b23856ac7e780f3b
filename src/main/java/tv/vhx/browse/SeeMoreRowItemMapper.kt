package tv.vhx.browse

import tv.vhx.api.models.collection.Collection

/** The "see more" entry closing a Browse row. */
object SeeMoreRowItemMapper : (Collection) -> BrowseRowItem {
    override fun invoke(collection: Collection): BrowseRowItem = BrowseRowItem.SeeMoreRowItem(collection)
}
