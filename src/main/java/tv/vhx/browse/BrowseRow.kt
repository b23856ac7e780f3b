/*
 * Models browse list rows as either a notification row tied to a session or a category row that
 * pairs a collection with a source of its items. The diff callbacks match rows by collection
 * identity and always report matched rows as changed. They return the CONTENT_CHANGE payload, so
 * an adapter can reload a row's items in place instead of rebinding it.
 */
package tv.vhx.browse

import androidx.recyclerview.widget.DiffUtil
import com.valrebex.player.ott.models.Item
import tv.vhx.api.models.collection.Collection
import tv.vhx.util.diff.CollectionItemCallback

sealed class BrowseRow {

    data class NotificationRow(val session: NotificationsController.NotificationRowSession) : BrowseRow()

    data class CategoryRow(
        val category: Collection,
        val itemsSource: ItemsSource<BrowseRowItem>,
    ) : BrowseRow() {
        companion object {
            const val CONTENT_CHANGE = "content_change"
        }

        object ItemCallback : DiffUtil.ItemCallback<CategoryRow>() {
            override fun areItemsTheSame(oldItem: CategoryRow, newItem: CategoryRow): Boolean {
                return CollectionItemCallback.areItemsTheSame(oldItem.category, newItem.category)
            }

            /**
             * Always false, so every matched pair counts as changed and DiffUtil asks
             * getChangePayload for a payload.
             */
            override fun areContentsTheSame(oldItem: CategoryRow, newItem: CategoryRow): Boolean = false

            override fun getChangePayload(oldItem: CategoryRow, newItem: CategoryRow): Any? {
                return CONTENT_CHANGE
            }
        }
    }

    object ItemCallback : DiffUtil.ItemCallback<BrowseRow>() {
        override fun areItemsTheSame(oldItem: BrowseRow, newItem: BrowseRow): Boolean {
            return when {
                // Any two notification rows count as the same item, whatever their sessions.
                oldItem is NotificationRow && newItem is NotificationRow -> true
                oldItem is CategoryRow && newItem is CategoryRow -> {
                    CollectionItemCallback.areItemsTheSame(oldItem.category, newItem.category)
                }
                else -> false
            }
        }

        override fun areContentsTheSame(oldItem: BrowseRow, newItem: BrowseRow): Boolean = false

        override fun getChangePayload(oldItem: BrowseRow, newItem: BrowseRow): Any? {
            super.getChangePayload(oldItem, newItem)

            // Notification rows get a null payload, so their change takes a full rebind rather
            // than a partial one.
            return when (newItem) {
                is CategoryRow -> CategoryRow.CONTENT_CHANGE
                else -> null
            }
        }
    }
}
