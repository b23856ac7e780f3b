/*
 * Binds an item's title and shows or hides the options button. Taps on the cell and on the button
 * reach onItemActionCallback as separate actions carrying the bound item.
 */
package tv.vhx.collection.viewholders

import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import com.valrebex.player.ott.models.Item
import tv.vhx.R
import tv.vhx.ui.item.ItemContext

/** A list cell of an item: its title, and an options button when [showOptions]. */
open class VHXListItemHolder(itemView: View, private val showOptions: Boolean = false) : ClearableItemViewHolder(itemView) {
    private val title: TextView? = itemView.findViewById(R.id.title)
    private val options: View? = itemView.findViewById(R.id.collection_item_options)
    /**
     * Set by bind and cleared by clear; the click listeners read it at click time.
     */
    private var itemContext: ItemContext<Item>? = null

    var onItemActionCallback: ((ListItemAction) -> Unit)? = null

    init {
        // Set once here, so the listeners follow later binds; after clear, a tap sends nothing.
        itemView.setOnClickListener { itemContext?.let { onItemActionCallback?.invoke(ListItemAction.Selected(it)) } }
        options?.setOnClickListener { itemContext?.let { onItemActionCallback?.invoke(ListItemAction.OptionsSelected(it)) } }
    }

    fun bind(itemContext: ItemContext<Item>) {
        this.itemContext = itemContext
        title?.text = itemContext.item.title
        options?.isVisible = showOptions
    }

    override fun clear() {
        itemContext = null
        title?.text = null
    }

    /**
     * Tells a tap on the cell apart from a tap on the options button.
     */
    sealed class ListItemAction(val itemContext: ItemContext<Item>) {
        class Selected(itemContext: ItemContext<Item>) : ListItemAction(itemContext)
        class OptionsSelected(itemContext: ItemContext<Item>) : ListItemAction(itemContext)
    }
}
