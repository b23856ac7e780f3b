/*
 * Maps each gate action to a navigation target. The three gates come from a factory built once for
 * the given screen, and HowToWatch is shown as a dialog. The options are not consulted.
 */
package tv.vhx.routing

import tv.vhx.api.analytics.Screen
import tv.vhx.controllers.access.GateAction
import tv.vhx.dialog.getHowToWatchDialog
import tv.vhx.navigation.NavigationOptions
import tv.vhx.navigation.NavigationTarget

/** Routes a [GateAction] to its gate. */
class GateActionRouter(screen: Screen) : Router<GateAction> {

    private val factory = GateFragmentFactory(screen)

    override fun getTargetFor(source: GateAction, vararg options: NavigationOptions): NavigationTarget {
        // The when has no else branch, so a new GateAction case must be handled here before this
        // compiles.
        return when (source) {
            GateAction.Authenticate -> factory.createFreeTierGate()
            GateAction.Subscribe -> factory.createSubscribeGate()
            is GateAction.Purchase -> factory.createTvodGate(source.itemContext)
            GateAction.HowToWatch -> NavigationTarget.Dialog(getHowToWatchDialog())
        }
    }
}
