/*
 * Paged RecyclerView adapter listing one filter's options, with a check icon on each selected one.
 * Selection lives in the adapter's own set, which setSelectedOptions replaces wholesale before
 * signalling every row with PAYLOAD_SELECTED so rows rebind through the partial-bind path. A click
 * travels from the holder as a position, is resolved with peek, and is reported to the caller
 * together with this adapter; the adapter never changes its selection on a click.
 */
package tv.vhx.search.filter

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R
import tv.vhx.extension.inflate
import tv.vhx.search.SearchFilter
import tv.vhx.search.SearchFilterOption
import tv.vhx.util.ui.theme.ThemeManager

class SearchFilterOptionsAdapter(
    val parentFilter: SearchFilter,
    private val onOptionClicked: (adapter: SearchFilterOptionsAdapter, option: SearchFilterOption) -> Unit
): PagingDataAdapter<SearchFilterOption, SearchFilterOptionsAdapter.SearchFilterOptionViewHolder>(DIFF_CALLBACK) {

    companion object {
        val DIFF_CALLBACK = object : DiffUtil.ItemCallback<SearchFilterOption>() {
            override fun areItemsTheSame(oldItem: SearchFilterOption, newItem: SearchFilterOption)
                    = oldItem == newItem

            override fun areContentsTheSame(oldItem: SearchFilterOption, newItem: SearchFilterOption)
                    = true
        }

        const val PAYLOAD_SELECTED = "payload_selected"
    }

    /**
     * Compared with equals, so selected options must equal the paged items for their rows to show
     * as checked.
     */
    private val selectedOptions = hashSetOf<SearchFilterOption>()

    class SearchFilterOptionViewHolder(view: View, onOptionClicked: (Int) -> Unit
    ) : RecyclerView.ViewHolder(view) {
        private val label: TextView = view.findViewById(R.id.label)

        init {
            // Reads the position at click time, and ignores clicks while the holder is detached
            // from the adapter.
            view.setOnClickListener { if (bindingAdapterPosition != RecyclerView.NO_POSITION) onOptionClicked(bindingAdapterPosition) }
        }

        fun bind(searchOption: SearchFilterOption?, isSelected: Boolean) {
            label.text = searchOption?.label

            if (isSelected) {
                val icon = ThemeManager.getAttributeDrawable(itemView.context, R.attr.checkedDrawable)
                label.setCompoundDrawablesWithIntrinsicBounds(0, 0, icon, 0)
            } else {
                label.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        return R.layout.row_filter_option
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchFilterOptionViewHolder {
        return SearchFilterOptionViewHolder(
            view = parent.inflate(viewType),
            onOptionClicked = { position ->
                peek(position)?.let { option ->
                    onOptionClicked(this, option)
                }
            }
        )
    }

    override fun onBindViewHolder(holder: SearchFilterOptionViewHolder, position: Int) {
        val searchFilterOption = getItem(position)
        // A placeholder row has a null item, which is never in the set, so it shows as unchecked
        // with an empty label.
        val isSelected = selectedOptions.contains(searchFilterOption)
        holder.bind(searchFilterOption, isSelected)
    }

    override fun onBindViewHolder(holder: SearchFilterOptionViewHolder, position: Int, payloads: MutableList<Any>) {
        // A selection payload runs the full bind; any other payload list goes to the default,
        // which also ends in a full bind.
        if (payloads.contains(PAYLOAD_SELECTED)) {
            onBindViewHolder(holder, position)
        } else {
            super.onBindViewHolder(holder, position, payloads)
        }
    }

    fun setSelectedOptions(selectedOptions: Set<SearchFilterOption>) {
        this.selectedOptions.clear()
        this.selectedOptions.addAll(selectedOptions)
        // Marks every current row, loaded or placeholder; with zero items the range is empty and
        // nothing rebinds.
        notifyItemRangeChanged(0, itemCount, PAYLOAD_SELECTED)
    }
}
