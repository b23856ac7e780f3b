@file:JvmName("AccessControllerKt")

package tv.vhx.controllers.access

import io.reactivex.Single
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.controllers.ItemActionsController
import tv.vhx.ui.item.ItemContext

/**
 * Performs a check for the provided [itemContext] and [action].
 *
 * @param itemContext The [ItemContext] owning the action to check.
 * @param action The [ItemActionsController.Action] the action to check.
 * @param isOnlyOnPreOrder Whether the item is only available on pre-order, used for downloads.
 * @return an [AccessResult] for the provided data.
 */
fun AccessController.check(itemContext: ItemContext<*>, action: ItemActionsController.Action, isOnlyOnPreOrder: Boolean? = null): AccessResult {
    return when (action) {
        ItemActionsController.Action.MY_LIST -> checkMyList(itemContext)
        ItemActionsController.Action.DOWNLOAD -> checkDownload(itemContext, isOnlyOnPreOrder)
        ItemActionsController.Action.SET_REMINDER -> checkReminder(itemContext)
        ItemActionsController.Action.SHARE -> checkShare(itemContext)
        ItemActionsController.Action.REMOVE -> checkRemove(itemContext)
    }
}

/**
 * Asynchronously updates the user permissions and then performs a check
 * for the provided [itemContext] and [action].
 *
 * @param itemContext The [ItemContext] owning the action to check.
 * @param action The [ItemActionsController.Action] the action to check.
 * @return a [Single] that emits an [AccessResult] for the provided data.
 */
fun AccessController.checkAsync(
    itemContext: ItemContext<*>,
    action: ItemActionsController.Action
): Single<AccessResult> {
    return AccessApiClient.updateUserPermissions()
        .map {
            check(
                itemContext,
                action
            )
        }
}
