/*
 * Treats two collections as unchanged only when the base check passes and their type, trailer id,
 * item count and thumbnails are all equal.
 */
package tv.vhx.util.diff

import tv.vhx.api.models.collection.Collection

object CollectionItemCallback : GenericItemCallback<Collection>() {

    override fun areContentsTheSame(oldItem: Collection, newItem: Collection): Boolean {
        return super.areContentsTheSame(oldItem, newItem) &&
                oldItem.type == newItem.type &&
                oldItem.trailerId == newItem.trailerId &&
                oldItem.itemsCount == newItem.itemsCount &&
                oldItem.thumbnails == newItem.thumbnails
    }
}
