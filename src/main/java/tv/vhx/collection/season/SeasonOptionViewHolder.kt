/*
 * Shows one row of the season picker: the season title, plus a check icon when that option is
 * selected. Taps are reported to the listener by adapter position.
 */
package tv.vhx.collection.season

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.collection.season.SeasonSelectionDialog.SeasonOption
import tv.vhx.databinding.SeasonsCellBinding

class SeasonOptionViewHolder(
    itemView: View,
    listener: (position: Int) -> Unit
) : RecyclerView.ViewHolder(itemView) {

    val binding = SeasonsCellBinding.bind(itemView)

    init {
        itemView.setOnClickListener {
            // The position is read at click time, so it reflects inserts or removals made since
            // the last bind.
            listener(bindingAdapterPosition)
        }
    }

    fun bind(seasonOption: SeasonOption) {
        binding.seasonsTitle.text = seasonOption.title
        binding.seasonsIcon.visibility = when (seasonOption.selected) {
            true -> View.VISIBLE
            // GONE rather than INVISIBLE, so an unselected row reserves no space for the icon.
            false -> View.GONE
        }
    }

}
