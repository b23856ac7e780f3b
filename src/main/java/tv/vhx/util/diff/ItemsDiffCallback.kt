/*
 * Answers DiffUtil for lists of mixed Item kinds. Item identity comes straight from
 * GenericItemCallback. Contents must first pass the generic check, and then the dedicated callback
 * for the runtime type that both items share.
 */
package tv.vhx.util.diff

import androidx.recyclerview.widget.DiffUtil
import com.valrebex.player.ott.models.Item
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.video.Video

open class ItemsDiffCallback<T: Item> : DiffUtil.ItemCallback<T>() {

    override fun areItemsTheSame(oldItem: T, newItem: T) =
        GenericItemCallback.areItemsTheSame(oldItem, newItem)

    // Items of a type without a dedicated callback never count as having the same contents.
    override fun areContentsTheSame(oldItem: T, newItem: T) =
        GenericItemCallback.areContentsTheSame(oldItem, newItem) && when {
                // Both items must be the same kind, so a Collection replaced by a Video with the
                // same identity falls through to false.
                oldItem is Collection && newItem is Collection ->
                    CollectionItemCallback.areContentsTheSame(oldItem, newItem)
                oldItem is Video && newItem is Video ->
                    VideoItemCallback.areContentsTheSame(oldItem, newItem)
                oldItem is LiveEvent && newItem is LiveEvent ->
                    LiveEventItemCallback.areContentsTheSame(oldItem, newItem)
                else -> false
            }

    /**
     * The companion is itself a ready callback for Item, so the class name can be passed wherever
     * a DiffUtil callback is needed.
     */
    companion object : ItemsDiffCallback<Item>()
}
