package tv.vhx.ui.item.action

import androidx.recyclerview.widget.DiffUtil

/** Call-to-action buttons are the same when they show the same kind of call to action in the same style. */
object CTADiffCallback : DiffUtil.ItemCallback<CallToActionButton.State>() {
    override fun areItemsTheSame(oldItem: CallToActionButton.State, newItem: CallToActionButton.State): Boolean =
        oldItem.callToAction.javaClass == newItem.callToAction.javaClass

    override fun areContentsTheSame(oldItem: CallToActionButton.State, newItem: CallToActionButton.State): Boolean =
        oldItem.callToAction.label == newItem.callToAction.label && oldItem.style == newItem.style
}
