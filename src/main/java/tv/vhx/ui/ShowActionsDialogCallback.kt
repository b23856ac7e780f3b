package tv.vhx.ui

import android.content.Context
import tv.vhx.controllers.ItemActionsController
import tv.vhx.controllers.access.AccessResult
import tv.vhx.ui.item.ItemContext

/** Performs the action picked in the options sheet, then tells the caller which one it was. */
class ShowActionsDialogCallback(
    private val itemActionsController: ItemActionsController,
    private val context: Context,
    private val itemContext: ItemContext<*>,
    private val onAction: ((ItemActionsController.Action) -> Unit)?,
    private val onAccessDenied: ((AccessResult.AccessDenied) -> Unit)?
) : (ItemActionsController.Action) -> Unit {

    override fun invoke(action: ItemActionsController.Action) {
        itemActionsController.perform(context, itemContext, action, onAccessDenied)
        onAction?.invoke(action)
    }
}
