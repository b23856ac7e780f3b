/*
 * Passes a state to the held view, and does nothing when that view is not an ItemDetailsView.
 */
package tv.vhx.ui.item.listing

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import tv.vhx.ui.item.ItemDetailsView

class ItemDetailsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun bind(state: ItemDetailsView.State){
        (itemView as? ItemDetailsView)?.setState(state)
    }

}
