/*
 * Picks which access gate to show before content, then wraps it as a navigation target, either a
 * gate fragment or a dialog. Each public method builds a new fragment and converts it with
 * toNavigationTarget. The Screen given at construction is passed on only to the TVOD gate. The
 * subscription and free-tier choices read global login, sign-up and receipt state at call time, so
 * the same call can return a different gate later.
 */
package tv.vhx.routing

import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.item.extractRealItem
import tv.vhx.dialog.getSubscriptionExpiredDialog
import tv.vhx.navigation.NavigationTarget
import tv.vhx.navigation.toNavigationTarget
import tv.vhx.ui.access.AuthGateFragment
import tv.vhx.ui.access.RoadblockGateFragment
import tv.vhx.ui.access.SubscriptionGateFragment
import tv.vhx.ui.access.TvodGateFragment
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.Branded

class GateFragmentFactory(private val screen: Screen) {

    // //////////////////////////////////////////////////////////
    // Purchased Product Gates

    fun createTvodGate(itemContext: ItemContext<*>): NavigationTarget {
        val realItem = itemContext.item.extractRealItem()
        // When the item unwraps to a different object, the context is rebuilt around the real item
        // with the original parent, so the TVOD gate gets the real item instead of its wrapper.
        val realItemContext = if (realItem != itemContext.item) {
            ItemContext(realItem, itemContext.parent)
        } else {
            itemContext
        }

        val fragment = TvodGateFragment.newInstance(realItemContext, screen)
        return fragment.toNavigationTarget()
    }

    // //////////////////////////////////////////////////////////
    // Subscription Gates

    fun createFreeTierGate(): NavigationTarget {
        // The order of branches matters: being logged in is checked first, so a logged-in user
        // gets ACCOUNT_SETUP even when sign-up is disabled.
        val firstStep = when {
            VHXApplication.preferences.isLoggedIn -> AuthGateFragment.FirstStep.ACCOUNT_SETUP
            Branded.disableSignUp -> AuthGateFragment.FirstStep.SIGN_IN
            else -> AuthGateFragment.FirstStep.SIGN_UP
        }

        // The extra true argument is passed only here; the other auth gates use the one-argument
        // form.
        return AuthGateFragment.newInstance(firstStep, true).toNavigationTarget()
    }

    fun createSubscribeGate(): NavigationTarget {
        // With sign-up disabled, neither the roadblock nor the subscription screen is ever
        // returned.
        return if (Branded.disableSignUp) {
            when {
                VHXApplication.preferences.isLoggedIn -> {
                    // The user's subscription has expired
                    NavigationTarget.Dialog(getSubscriptionExpiredDialog())
                }
                else -> {
                    // The user is not logged in and needs to sign in
                    createAuthenticationGate(AuthGateFragment.FirstStep.SIGN_IN)
                }
            }
        } else {
            // If user needs to log in to the app, show a roadblock
            if (!VHXApplication.preferences.isLoggedIn) {
                return RoadblockGateFragment().toNavigationTarget()
            }

            // No need to resume pending purchases for this user, let them subscribe
            if (VHXApplication.preferences.unsentReceiptData == null) {
                return SubscriptionGateFragment().toNavigationTarget()
            }

            // A purchase receipt is still pending, resume that purchase
            createResumePurchaseGate()
        }
    }

    fun createResumePurchaseGate(): NavigationTarget {
        // Resuming a purchase reuses the auth gate, starting at RESUME_ASSOCIATION.
        return createAuthenticationGate(AuthGateFragment.FirstStep.RESUME_ASSOCIATION)
    }

    private fun createAuthenticationGate(firstStep: AuthGateFragment.FirstStep): NavigationTarget {
        return AuthGateFragment.newInstance(firstStep)
            .toNavigationTarget()
    }
}
