/*
 * Builds an ItemHeaderView.State from an item's context. A live-event video refers to its live
 * event, and a collection has no reference. Any other item refers to the closest collection parent
 * of its context, if there is one.
 */
package tv.vhx.ui.item.header

import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.getFormattedCount
import tv.vhx.api.models.live.LiveEventVideo
import tv.vhx.api.models.video.getFormattedDuration
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.closestCollectionParent

/** The header of an item: a video refers to its live event or to the collection it was opened from. */
object ItemHeaderViewStateFactory {
    fun from(itemContext: ItemContext<*>, actionConsumer: (ItemHeaderView.State.Action) -> Unit): ItemHeaderView.State {
        val item = itemContext.item
        val reference = when {
            item is LiveEventVideo -> ItemHeaderView.State.ItemReference.LiveEvent(item.liveEvent.title)
            item is Collection -> null
            else -> itemContext.closestCollectionParent?.let { ItemHeaderView.State.ItemReference.Collection(it.id, it, it.name) }
        }
        // The subtitle is the formatted count when that is not empty, otherwise the formatted
        // duration.
        val subtitle = item.getFormattedCount().ifEmpty { item.getFormattedDuration() }
        return ItemHeaderView.State(item.title.orEmpty(), subtitle, reference, actionConsumer)
    }
}
