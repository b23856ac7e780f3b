/*
 * Granted is a single object, so callers compare it with ==. Only RequiresPurchase carries the
 * item, which is used for choosing a purchase gate.
 */
package tv.vhx.controllers.access

import tv.vhx.ui.item.ItemContext

/** The answer of an [AccessController] check. */
sealed class AccessResult {
    object Granted : AccessResult()

    sealed class AccessDenied : AccessResult() {
        class RequiresPurchase(val itemContext: ItemContext<*>) : AccessDenied()
        object RequiresRegistration : AccessDenied()
        object NotAllowed : AccessDenied()
    }
}
