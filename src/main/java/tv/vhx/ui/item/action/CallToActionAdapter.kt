/*
 * Feeds CallToActionButton.State values into a RecyclerView list. Each holder gets a fresh
 * CallToActionButton, and on bind the state at that position is applied to it; CTADiffCallback
 * decides which rows change on submitList.
 */
package tv.vhx.ui.item.action

import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter

class CallToActionAdapter : ListAdapter<CallToActionButton.State, CallToActionViewHolder>(
        CTADiffCallback
) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CallToActionViewHolder {
        val button = CallToActionButton(parent.context)
        return CallToActionViewHolder(button)
    }

    override fun onBindViewHolder(holder: CallToActionViewHolder, position: Int) {
        val cta = getItem(position)
        holder.button.setState(cta)
    }
}
