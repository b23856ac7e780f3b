/*
 * Feeds paged SeasonOption items to SeasonOptionViewHolder rows and turns a tap on a row into a
 * listener call with that row's option. Rows are matched by id, and their contents are compared
 * with SeasonOption's equals.
 */
package tv.vhx.collection.season

import android.view.ViewGroup
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DiffUtil
import tv.vhx.R
import tv.vhx.collection.season.SeasonSelectionDialog.SeasonOption
import tv.vhx.extension.inflate

class SeasonOptionsAdapter(val listener: (seasonOption: SeasonOption) -> Unit) : PagingDataAdapter<SeasonOption, SeasonOptionViewHolder>(
    // Create the diff object to calculate changes.
    object : DiffUtil.ItemCallback<SeasonOption>() {
        override fun areItemsTheSame(oldItem: SeasonOption, newItem: SeasonOption): Boolean {
            return oldItem.id == newItem.id
        }

        // Called when areItemsTheSame returns true for two items
        override fun areContentsTheSame(oldItem: SeasonOption, newItem: SeasonOption): Boolean {
            return oldItem == newItem
        }
    }
) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SeasonOptionViewHolder {
        return SeasonOptionViewHolder(parent.inflate(R.layout.seasons_cell)) {
            // peek reads the item already loaded at that position without triggering a page load,
            // as getItem would. A null placeholder produces no callback.
            peek(it)?.let { seasonOption ->
                listener(seasonOption)
            }
        }
    }

    override fun onBindViewHolder(holder: SeasonOptionViewHolder, position: Int) {
        // Null placeholders are skipped and left unbound.
        getItem(position)?.let { holder.bind(it) } }
}
