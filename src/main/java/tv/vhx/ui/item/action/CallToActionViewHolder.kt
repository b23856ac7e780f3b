/*
 * Holder exposing its CallToActionButton so the adapter can set state.
 */
package tv.vhx.ui.item.action

import androidx.recyclerview.widget.RecyclerView

class CallToActionViewHolder(val button: CallToActionButton) : RecyclerView.ViewHolder(button)
