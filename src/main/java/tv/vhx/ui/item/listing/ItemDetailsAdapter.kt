/*
 * Shows ItemDetailsView states in a RecyclerView and diffs each new state against the previous
 * one. The diff callback treats any two states as the same item, so a new state arrives as a
 * content change. getChangePayload tags the parts that differ. The payload-aware bind then falls
 * back to the plain bind, which hands the state to the view holder.
 */
package tv.vhx.ui.item.listing

import android.view.ViewGroup

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter

import tv.vhx.ui.item.ItemDetailsView

class ItemDetailsAdapter : ListAdapter<ItemDetailsView.State, ItemDetailsViewHolder>(object : DiffUtil.ItemCallback<ItemDetailsView.State>() {

    /**
     * Always true, so the states at a position are matched and a change is reported as an update
     * rather than a removal plus an insertion.
     */
    override fun areItemsTheSame(oldItem: ItemDetailsView.State, newItem: ItemDetailsView.State): Boolean {
        return true
    }

    override fun areContentsTheSame(oldItem: ItemDetailsView.State, newItem: ItemDetailsView.State): Boolean {
        return oldItem == newItem
    }

    /**
     * Adds one tag per differing field; the list is empty when neither expandState nor
     * callToActionContainerState changed.
     */
    override fun getChangePayload(oldItem: ItemDetailsView.State, newItem: ItemDetailsView.State): Any? {
        return mutableListOf<Any>().apply {
            if (oldItem.expandState != newItem.expandState) {
                add(CHANGE_SHOW_LESS_CONTENT)
            }
            if (oldItem.callToActionContainerState != newItem.callToActionContainerState) {
                add(CHANGE_CALL_TO_ACTIONS)
            }
        }
    }

}) {

    companion object {
        const val CHANGE_SHOW_LESS_CONTENT = "change_show_less_content"
        const val CHANGE_CALL_TO_ACTIONS = "change_call_to_actions"
    }

    // Every holder wraps a newly built ItemDetailsView; viewType is ignored.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemDetailsViewHolder {
        return ItemDetailsView(parent.context).run {
            ItemDetailsViewHolder(this)
        }
    }

    override fun onBindViewHolder(holder: ItemDetailsViewHolder, position: Int) {
        getItem(position)?.let { state ->
            holder.bind(state)
        }
    }

    override fun onBindViewHolder(
        holder: ItemDetailsViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // Both tags lead to a full rebind, and anything else goes to the base class.
        when {
            payloads.contains(CHANGE_CALL_TO_ACTIONS) -> {
                onBindViewHolder(holder, position)
            }
            payloads.contains(CHANGE_SHOW_LESS_CONTENT) -> {
                onBindViewHolder(holder, position)
            }
            else -> super.onBindViewHolder(holder, position, payloads)
        }
    }

}
