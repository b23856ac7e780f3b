/*
 * On view creation it logs a screen event, sets the roadblock message and adds up to three
 * buttons, each replacing the gate's step with its own step fragment. Sign in is always offered,
 * the activation code only on TV, and sign up unless the brand disables it.
 */
package tv.vhx.ui.access

import android.os.Bundle
import android.view.View
import tv.vhx.R
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.ui.subscription.stepviews.ActivationCodeStepFragment
import tv.vhx.ui.subscription.stepviews.SignInStepFragment
import tv.vhx.ui.subscription.stepviews.SignUpStepFragment
import tv.vhx.util.Branded
import tv.vhx.util.Device

/** Asks a signed-out viewer to sign in (with a password or, on TV, a code) or to create an account. */
open class RoadblockGateFragment : GateFragment() {

    /**
     * Open so a subclass can log a different screen while keeping the same buttons.
     */
    open val startStepScreen = Screen.ACCOUNT_CREATION

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        AnalyticsClient.sendScreenEvent(startStepScreen)
        setMessage(R.string.subscription_roadblock_message_text)
        addAction(getString(R.string.subscription_sign_in_button)) { showStep(SignInStepFragment()) }
        if (Device.isTv()) {
            addAction(getString(R.string.subscription_activation_code_button)) { showStep(ActivationCodeStepFragment()) }
        }
        if (!Branded.disableSignUp) {
            addAction(getString(R.string.subscription_sign_up_button)) { showStep(SignUpStepFragment()) }
        }
    }
}
