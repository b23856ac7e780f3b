/*
 * A one-row RecyclerView adapter for the header of a single search filter. The owner sets
 * isExpanded and calls setSelectedSubFiltersCount. Each bind passes the filter, the open state and
 * the count to FilterViewHolder, and a click reports the filter to onFilterClicked. Changing
 * isExpanded alone redraws nothing until row 0 is bound again.
 */
package tv.vhx.search.filter

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R
import tv.vhx.databinding.RowParentFilterBinding
import tv.vhx.extension.inflate
import tv.vhx.search.SearchFilter

/** The one row of a search filter: its label, how many of its options are picked, and whether it is open. */
class SearchFiltersAdapter(
    val filter: SearchFilter,
    private val onFilterClicked: (SearchFilter) -> Unit
) : RecyclerView.Adapter<SearchFiltersAdapter.FilterViewHolder>() {

    var isExpanded = false
    private var subFiltersCount = 0
    val selectedSubFiltersCount get() = subFiltersCount

    fun setSelectedSubFiltersCount(count: Int) {
        subFiltersCount = count
        // Row 0 is the only row, so redrawing it is enough to show the new count.
        notifyItemChanged(0)
    }

    override fun getItemCount() = 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = FilterViewHolder(parent.inflate(R.layout.row_parent_filter))

    override fun onBindViewHolder(holder: FilterViewHolder, position: Int) {
        holder.bind(filter, isExpanded, selectedSubFiltersCount)
        holder.itemView.setOnClickListener { onFilterClicked(filter) }
    }

    class FilterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val binding = RowParentFilterBinding.bind(view)

        fun bind(filter: SearchFilter, isExpanded: Boolean, selectedSubFiltersCount: Int, isHeader: Boolean = false) {
            // For example, a count of 3 shows "Label (3)", while a count of 0 shows the bare
            // label.
            binding.label.text = if (selectedSubFiltersCount > 0) "${filter.label} ($selectedSubFiltersCount)" else filter.label
            binding.chevron.rotation = if (isExpanded) 180f else 0f
            binding.divider.visibility = if (isHeader) View.GONE else View.VISIBLE
        }
    }
}
