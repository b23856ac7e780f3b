/*
 * Maps a call-to-action to a navigation target. Informational actions open a dialog directly.
 * Sign-in, subscription and purchase actions go through a GateFragmentFactory built from the
 * screen given to the constructor.
 */
package tv.vhx.routing

import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.dialog.getHowToUpgradeDialog
import tv.vhx.dialog.getHowToWatchDialog
import tv.vhx.navigation.NavigationOptions
import tv.vhx.navigation.NavigationTarget
import tv.vhx.ui.item.action.CallToAction

class CallToActionRouter(screen: Screen) : Router<CallToAction> {

    private val factory = GateFragmentFactory(screen)

    override fun getTargetFor(source: CallToAction, vararg options: NavigationOptions): NavigationTarget {
        return when (source) {
            is CallToAction.HowToWatch -> NavigationTarget.Dialog(getHowToWatchDialog())
            is CallToAction.HowToUpgrade -> NavigationTarget.Dialog(getHowToUpgradeDialog())
            is CallToAction.Authenticate -> factory.createFreeTierGate()
            is CallToAction.Subscribe -> factory.createSubscribeGate()
            is CallToAction.Purchase -> {
                // Stored receipt data that was never sent is checked before the product's own
                // options. So any purchase action resumes that pending purchase instead of
                // starting a new one.
                if (VHXApplication.preferences.unsentReceiptData != null) {
                    factory.createResumePurchaseGate()
                } else if (source.productAccessInfo.buyInApp == null && source.productAccessInfo.rentInApp == null) {
                    NavigationTarget.Dialog(getHowToWatchDialog())
                } else {
                    factory.createTvodGate(source.itemContext)
                }
            }
            else -> throw Exception("No gate to launch")
        }
    }
}
