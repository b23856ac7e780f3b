/*
 * Turns paged category rows into row view holders, with one view type per thumbnail type, and
 * keeps each row's horizontal scroll state by category id. getItemViewType turns a row's thumbnail
 * type into its ordinal, and onCreateViewHolder turns that ordinal back into the type. State is
 * saved when a view detaches. It is restored on attach and on bind, so a row that scrolls back
 * into view returns to its old position.
 */
package tv.vhx.browse

import android.os.Parcelable
import android.util.LongSparseArray
import android.view.ViewGroup
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope
import tv.vhx.R
import tv.vhx.api.models.collection.ThumbnailType
import tv.vhx.extension.inflate

class BrowseCategoriesPagingAdapter(
    private val lifecycleScope: CoroutineScope,
    diffCallback: DiffUtil.ItemCallback<BrowseRow.CategoryRow>,
    private val recycledViewPool: RecyclerView.RecycledViewPool,
    private val onBrowseItemSelectedListener: (BrowseAction) -> Unit,
) : PagingDataAdapter<BrowseRow.CategoryRow, DefaultBrowseRowViewHolder>(diffCallback) {

    /**
     * Keyed by category id rather than adapter position, so saved state stays with its row when
     * paging shifts positions.
     */
    private val layoutManagerStates = LongSparseArray<Parcelable>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DefaultBrowseRowViewHolder {
        val view = parent.inflate(R.layout.browse_row)

        // viewType is the ThumbnailType ordinal from getItemViewType, so first finds the matching
        // constant.
        return DefaultBrowseRowViewHolder(
            itemView = view,
            thumbnailType = ThumbnailType.values().first { it.ordinal == viewType },
            lifecycleScope = lifecycleScope,
            recycledViewPool = recycledViewPool,
            onActionListener = onBrowseItemSelectedListener
        )
    }

    override fun onBindViewHolder(holder: DefaultBrowseRowViewHolder, position: Int, payloads: MutableList<Any>) {
        super.onBindViewHolder(holder, position, payloads)

        // With no payload the full bind runs. With CONTENT_CHANGE the holder keeps its binding and
        // only reloads its items source. Any other payload does nothing here.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
        } else if (payloads.contains(BrowseRow.CategoryRow.CONTENT_CHANGE)) {
            getItem(position)?.let {
                it.itemsSource.load()
                restoreState(holder)
            }
        }
    }

    override fun onBindViewHolder(holder: DefaultBrowseRowViewHolder, position: Int) {
        getItem(position)?.let {
            holder.bind(it)
            restoreState(holder)
        }
    }

    override fun onViewRecycled(holder: DefaultBrowseRowViewHolder) {
        super.onViewRecycled(holder)
        // Clears the holder so a recycled view carries nothing from its previous row into its next
        // bind.
        holder.clear()
    }

    override fun getItemViewType(position: Int): Int {
        // peek does not trigger page loads; a row that is not loaded yet falls back to DEFAULT.
        val thumbnailType = peek(position)?.category?.thumbnailType ?: ThumbnailType.DEFAULT

        return thumbnailType.ordinal
    }

    override fun onViewAttachedToWindow(holder: DefaultBrowseRowViewHolder) {
        super.onViewAttachedToWindow(holder)
        restoreState(holder)
    }

    override fun onViewDetachedFromWindow(holder: DefaultBrowseRowViewHolder) {
        // Saving on detach is what lets restoreState return the row to this scroll position when
        // it is attached or bound again.
        saveState(holder)
        super.onViewDetachedFromWindow(holder)
    }

    /** Stores the recycler view's layout state for the given row */
    private fun saveState(holder: DefaultBrowseRowViewHolder) = runCatching {
        // If this fails, for example when peeking an invalid adapter position, runCatching
        // swallows the failure and nothing is stored.
        peek(holder.bindingAdapterPosition)?.let { row ->
            layoutManagerStates.put(row.category.id, holder.rowList.layoutManager?.onSaveInstanceState())
        }
    }

    /** Restores the recycler view's previous layout state for the given row */
    private fun restoreState(holder: DefaultBrowseRowViewHolder) = runCatching {
        peek(holder.bindingAdapterPosition)?.let { row ->
            layoutManagerStates.get(row.category.id)?.let {
                holder.rowList.layoutManager?.onRestoreInstanceState(it)
            }
        }
    }
}
