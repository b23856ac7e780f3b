package tv.vhx.browse

import tv.vhx.api.models.collection.Collection
import tv.vhx.ui.item.ContextParent

/** The parent of a Browse row's items: its category. */
object BrowseViewModelFeaturedRowFlowItemsSourceClosure1x1x2 : (Collection) -> ContextParent? {
    override fun invoke(category: Collection): ContextParent? = ContextParent.from(category)
}
