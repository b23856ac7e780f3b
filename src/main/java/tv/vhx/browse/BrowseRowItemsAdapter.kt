/*
 * Supplies the horizontal list of cards for one browse row. Submitted lists are diffed off the
 * main thread by AsyncListDiffer. Each position is mapped to a RowViewType whose ordinal serves as
 * the RecyclerView view type, and onCreateViewHolder turns that ordinal back into a layout and a
 * holder class. Extra-file positions get an ExtraFileViewHolder, whose selections travel through
 * onItemSelected to the action listener; every other position gets a BrowseRowItemViewHolder. All
 * cards share one width, computed once from the device's smaller screen side.
 */
package tv.vhx.browse

import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R
import tv.vhx.api.models.collection.ThumbnailType
import tv.vhx.collection.viewholders.ClearableItemViewHolder
import tv.vhx.collection.viewholders.ExtraFileViewHolder
import tv.vhx.extension.inflate
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.Device

class BrowseRowItemsAdapter(
    val isFeatured: Boolean,
    val thumbnailType: ThumbnailType,
    private val onActionListener: ((BrowseAction) -> Unit)?,
) : RecyclerView.Adapter<ClearableItemViewHolder>() {

    /**
     * Holds the list being shown. Every lookup by position reads differ.currentList, so positions
     * follow the last list whose diff has been applied, not the one just submitted.
     */
    private val differ = AsyncListDiffer(this, BrowseRowItem.ItemCallback)

    // region RecyclerView.Adapter

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ClearableItemViewHolder {
        // Reverses getItemViewType: the view type is a RowViewType ordinal, so an int outside the
        // enum's range makes first throw NoSuchElementException.
        val rowViewType = RowViewType.values().first { it.ordinal == viewType }
        val view = parent.inflate(rowViewType.layoutResourceId)

        // Extra-file layouts get ExtraFileViewHolder. See-more, plain and featured layouts share
        // BrowseRowItemViewHolder, which is also given the rowViewType.
        return if (RowViewType.extraRowViewTypes.contains(rowViewType.ordinal)) {
            ExtraFileViewHolder(view, thumbnailType, itemWidth)
        } else {
            BrowseRowItemViewHolder(view, itemWidth, rowViewType, onActionListener)
        }
    }

    override fun onBindViewHolder(holder: ClearableItemViewHolder, position: Int) {
        // The safe casts skip binding when the holder class does not match the item;
        // getItemViewType and onCreateViewHolder keep the two paired.
        when (val rowItem = differ.currentList[position]) {
            is BrowseRowItem.ExtraRowItem -> {
                (holder as? ExtraFileViewHolder)?.let { extraFileViewHolder ->
                    extraFileViewHolder.bind(rowItem.fileContext)
                    // The callback is set again on every bind. It receives a position and looks
                    // the item up at click time, not at bind time.
                    extraFileViewHolder.setOnItemSelected(onItemSelected)
                }
            }

            is BrowseRowItem.RowItem -> {
                (holder as? BrowseRowItemViewHolder)?.let { browseRowItemViewHolder ->
                    browseRowItemViewHolder.bind(rowItem.itemContext)
                }
            }

            is BrowseRowItem.SeeMoreRowItem -> {
                (holder as? BrowseRowItemViewHolder)?.let { browseRowItemViewHolder ->
                    browseRowItemViewHolder.bind(ItemContext(rowItem.collection))
                }
            }

            null -> {
                (holder as? BrowseRowItemViewHolder)?.clear()
            }
        }
    }

    override fun onViewRecycled(holder: ClearableItemViewHolder) {
        super.onViewRecycled(holder)
        // Empties the holder before it is reused for another position.
        holder.clear()
    }

    /**
     * Example: in a non-featured row with SQUARE thumbnails, a plain item maps to
     * SquareRowViewType, whose ordinal is 0. In a featured row, plain items map to
     * FeaturedVerticalRowViewType only for VERTICAL_FEATURED, and to FeaturedRowViewType
     * otherwise.
     */
    override fun getItemViewType(position: Int): Int {
        return when (differ.currentList[position]) {
            is BrowseRowItem.ExtraRowItem -> {
                // Only VERTICAL and SQUARE get their own variant; DEFAULT, VERTICAL_FEATURED and
                // any other type fall to the Default variant.
                when (thumbnailType) {
                    ThumbnailType.VERTICAL -> RowViewType.VerticalExtraRowViewType
                    ThumbnailType.SQUARE -> RowViewType.SquareExtraRowViewType
                    else -> RowViewType.DefaultExtraRowViewType
                }
            }

            is BrowseRowItem.SeeMoreRowItem -> {
                when (thumbnailType) {
                    ThumbnailType.VERTICAL -> RowViewType.VerticalSeeMoreViewType
                    ThumbnailType.SQUARE -> RowViewType.SquareSeeMoreViewType
                    else -> RowViewType.DefaultSeeMoreViewType
                }
            }

            else -> {
                if (isFeatured) {
                    when (thumbnailType) {
                        ThumbnailType.VERTICAL_FEATURED -> RowViewType.FeaturedVerticalRowViewType
                        else -> RowViewType.FeaturedRowViewType
                    }
                } else {
                    when (thumbnailType) {
                        ThumbnailType.VERTICAL -> RowViewType.VerticalRowViewType
                        ThumbnailType.SQUARE -> RowViewType.SquareRowViewType
                        else -> RowViewType.DefaultRowViewType
                    }
                }
            }
        }.ordinal
    }

    override fun getItemCount() = differ.currentList.size

    // endregion

    // region BrowseRowViewHolder
    fun submitData(data: List<BrowseRowItem>) {
        differ.submitList(data)
    }
    // endregion

    enum class RowViewType(@LayoutRes val layoutResourceId: Int, val thumbnailType: ThumbnailType) {
        /**
         * Entries are identified by ordinal throughout the adapter. Each layout is shared by
         * several entries, which differ only in thumbnailType.
         */
        SquareRowViewType(R.layout.browse_item, ThumbnailType.SQUARE),
        VerticalRowViewType(R.layout.browse_item, ThumbnailType.VERTICAL),
        DefaultRowViewType(R.layout.browse_item, ThumbnailType.DEFAULT),

        SquareExtraRowViewType(R.layout.browse_extra_file_item, ThumbnailType.SQUARE),
        VerticalExtraRowViewType(R.layout.browse_extra_file_item, ThumbnailType.VERTICAL),
        DefaultExtraRowViewType(R.layout.browse_extra_file_item, ThumbnailType.DEFAULT),

        SquareSeeMoreViewType(R.layout.see_more_cell, ThumbnailType.SQUARE),
        VerticalSeeMoreViewType(R.layout.see_more_cell, ThumbnailType.VERTICAL),
        DefaultSeeMoreViewType(R.layout.see_more_cell, ThumbnailType.DEFAULT),

        FeaturedVerticalRowViewType(R.layout.browse_featured_item, ThumbnailType.VERTICAL_FEATURED),
        FeaturedRowViewType(R.layout.browse_featured_item, ThumbnailType.DEFAULT),
        ;

        companion object {
            val featuredRowViewTypes = listOf(FeaturedVerticalRowViewType.ordinal, FeaturedRowViewType.ordinal)

            val extraRowViewTypes = listOf(
                SquareExtraRowViewType.ordinal,
                VerticalExtraRowViewType.ordinal,
                DefaultExtraRowViewType.ordinal,
            )

            val seeMoreRowViewTypes = listOf(
                SquareSeeMoreViewType.ordinal,
                VerticalSeeMoreViewType.ordinal,
                DefaultSeeMoreViewType.ordinal
            )

            /**
             * Membership is tested by ordinal, so this is true only for the two featured entries.
             */
            fun RowViewType.isFeatured() = featuredRowViewTypes.contains(this.ordinal)
        }

    }

    /**
     * ExtraFileViewHolder calls this with an adapter position. A position holding anything other
     * than an ExtraRowItem, or an item with a null fileContext, sends no action.
     */
    private val onItemSelected: (Int) -> Unit = { position ->
        (differ.currentList[position] as? BrowseRowItem.ExtraRowItem)?.fileContext?.let { itemContext ->
            onActionListener?.invoke(BrowseAction.ItemSelected(itemContext))
        }
    }
    
    companion object {
        private const val SIMULTANEOUSLY_VISIBLE_COUNT_PHONE = 1.5F
        private const val SIMULTANEOUSLY_VISIBLE_COUNT_TABLET = 2.5F

        /**
         * Example: with a smaller screen side of 1080, a phone gives 1080 / 1.5 = 720, so one card
         * and half of the next fit. A tablet with 1600 gives 1600 / 2.5 = 640. The value is
         * computed on first access and then kept, so later changes to the screen do not update it.
         */
        val itemWidth: Int by lazy {
            val simultaneousVisibleCount = if (Device.type == Device.Type.TABLET) {
                SIMULTANEOUSLY_VISIBLE_COUNT_TABLET
            } else {
                SIMULTANEOUSLY_VISIBLE_COUNT_PHONE
            }

            (Device.smallerScreenDimension / simultaneousVisibleCount).toInt()
        }

    }

}
