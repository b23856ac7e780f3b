/*
 * Sets up one horizontal browse row: title padding based on device type, a shared view pool and
 * prefetch tuning for its nested list. The constructor builds the items adapter and hands it to
 * BrowseRowViewHolder. The init block then adjusts the title and rowList that the superclass
 * exposes, so those must already exist when it runs.
 */
package tv.vhx.browse

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope
import tv.vhx.R
import tv.vhx.api.models.collection.ThumbnailType
import tv.vhx.util.Device

class DefaultBrowseRowViewHolder(
    itemView: View,
    thumbnailType: ThumbnailType,
    lifecycleScope: CoroutineScope,
    recycledViewPool: RecyclerView.RecycledViewPool,
    onActionListener: ((BrowseAction) -> Unit)?=null
) : BrowseRowViewHolder(itemView, lifecycleScope, BrowseRowItemsAdapter(false, thumbnailType, onActionListener), onActionListener) {

    companion object {
        private const val INITIAL_PRE_FETCH_PHONE = 3
        private const val INITIAL_PRE_FETCH_TABLET = 4
    }

    init {
        val resources = itemView.context.resources

        val isTablet = Device.type == Device.Type.TABLET

        val resId = when (isTablet) {
            true -> R.dimen.tablet_browse_padding
            false -> R.dimen.phone_browse_padding
        }
        val horizontalMargin = resources.getDimensionPixelSize(resId)

        // Row padding less browse_item_padding. If each item adds that padding itself, item
        // content starts at the same inset as the title.
        val carouselMargin = (horizontalMargin -
                resources.getDimensionPixelSize(R.dimen.browse_item_padding))

        title?.apply {
            setPadding(horizontalMargin, paddingTop, horizontalMargin, paddingBottom)
        }
        rowList.apply {
            // One pool passed to every row lets item views be reused across rows instead of each
            // row inflating its own.
            setRecycledViewPool(recycledViewPool)
            setPadding(carouselMargin, paddingTop, carouselMargin, paddingBottom)

            // Set the layout
            val manager = layoutManager as LinearLayoutManager
            // Returns this list's children to the pool when it detaches, so other rows sharing the
            // pool can take them.
            manager.recycleChildrenOnDetach = true

            val initialPrefetch = when (Device.type) {
                Device.Type.TABLET -> INITIAL_PRE_FETCH_TABLET
                else -> INITIAL_PRE_FETCH_PHONE
            }
            // Number of items laid out ahead when the nested row first scrolls into view: 4 on
            // tablets, 3 otherwise.
            manager.initialPrefetchItemCount = initialPrefetch
        }
    }

}
