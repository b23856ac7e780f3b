/*
 * Shows zero or one row, because submitData turns a nullable row into a list of that size. Each
 * row gets a view type: notification, featured, or the ordinal of its thumbnail type.
 * onCreateViewHolder builds the matching holder and onBindViewHolder fills it with the row.
 */
package tv.vhx.browse

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope
import tv.vhx.R
import tv.vhx.api.models.collection.ThumbnailType
import tv.vhx.extension.inflate

/** Shows one Browse row, or none: the notification, the featured or the continue-watching row. */
class BrowseRowAdapter(
    private val scope: CoroutineScope,
    itemCallback: DiffUtil.ItemCallback<BrowseRow>,
    private val recycledViewPool: RecyclerView.RecycledViewPool = RecyclerView.RecycledViewPool(),
    private val onItemSelectedListener: (BrowseAction) -> Unit,
) : ListAdapter<BrowseRow, RecyclerView.ViewHolder>(itemCallback) {

    fun submitData(row: BrowseRow?) = submitList(listOfNotNull(row))

    /**
     * Non-featured categories use their ThumbnailType ordinal, or DEFAULT when unset, so the
     * negative constants cannot clash with any ordinal.
     */
    override fun getItemViewType(position: Int) = when (val row = getItem(position)) {
        is BrowseRow.NotificationRow -> NOTIFICATION_VIEW_TYPE
        is BrowseRow.CategoryRow -> if (row.category.isFeatured) FEATURED_VIEW_TYPE else (row.category.thumbnailType ?: ThumbnailType.DEFAULT).ordinal
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        // A bare TextView is enough; binding sets its text.
        NOTIFICATION_VIEW_TYPE -> object : RecyclerView.ViewHolder(TextView(parent.context)) {}
        // Featured rows get an items adapter of their own, built here with DEFAULT thumbnails.
        // Other types map back from the ordinal to a ThumbnailType and share recycledViewPool.
        FEATURED_VIEW_TYPE -> object : BrowseRowViewHolder(
            parent.inflate(R.layout.browse_row), scope, BrowseRowItemsAdapter(true, ThumbnailType.DEFAULT, onItemSelectedListener), onItemSelectedListener,
        ) {}
        else -> DefaultBrowseRowViewHolder(parent.inflate(R.layout.browse_row), ThumbnailType.values()[viewType], scope, recycledViewPool, onItemSelectedListener)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast assumes that every category holder made in onCreateViewHolder is a
        // BrowseRowViewHolder.
        when (val row = getItem(position)) {
            is BrowseRow.NotificationRow -> (holder.itemView as TextView).text = row.session.message
            is BrowseRow.CategoryRow -> (holder as BrowseRowViewHolder).bind(row)
        }
    }

    private companion object {
        /**
         * Negative so it stays apart from ThumbnailType ordinals.
         */
        const val NOTIFICATION_VIEW_TYPE = -1
        const val FEATURED_VIEW_TYPE = -2
    }
}
