package tv.vhx.ui

import java.util.concurrent.TimeUnit

/** Shows the My List option once it is known whether the item is on the list, and makes it clickable again. */
class MenuDialogActionHandler(
    private val holder: ItemActionsDialog.ActionViewHolder,
    private val option: ItemActionsDialog.DialogAction.MyList,
    private val adapter: ItemActionsDialog.ItemOptionsAdapter
) : (Boolean) -> Unit {

    override fun invoke(isOnMyList: Boolean) {
        holder.bind(option.getMenuOption(isOnMyList))
        holder.itemView.setOnClickListener(
            ItemOptionsClickListener(holder.itemView, TimeUnit.SECONDS.toMillis(1L), option, adapter.itemSelectedListener)
        )
    }
}
