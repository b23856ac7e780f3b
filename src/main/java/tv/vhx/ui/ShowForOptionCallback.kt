/*
 * Maps each sheet option one to one onto the controller action of the same meaning and hands that
 * action on.
 */
package tv.vhx.ui

import tv.vhx.controllers.ItemActionsController

/** Turns the option picked in the sheet into its [ItemActionsController.Action]. */
class ShowForOptionCallback(
    private val onActionSelectedCallback: (ItemActionsController.Action) -> Unit
) : (ItemActionsDialog.DialogAction<*>) -> Unit {

    /**
     * As an expression with no else, the when must cover every DialogAction. Adding an option
     * therefore fails to compile until it gets a branch here.
     */
    override fun invoke(action: ItemActionsDialog.DialogAction<*>) = onActionSelectedCallback(
        when (action) {
            ItemActionsDialog.DialogAction.MyList -> ItemActionsController.Action.MY_LIST
            ItemActionsDialog.DialogAction.Download -> ItemActionsController.Action.DOWNLOAD
            ItemActionsDialog.DialogAction.Share -> ItemActionsController.Action.SHARE
            ItemActionsDialog.DialogAction.SetReminder -> ItemActionsController.Action.SET_REMINDER
            ItemActionsDialog.DialogAction.Remove -> ItemActionsController.Action.REMOVE
        }
    )
}
