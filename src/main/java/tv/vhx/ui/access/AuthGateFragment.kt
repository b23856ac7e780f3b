/*
 * Reads which step to open from its arguments once the view exists. It shows that step fragment in
 * the gate, or, for account setup, goes straight to the signed-in path that refreshes permissions
 * and closes the gate. Create it through newInstance, since onViewCreated needs those arguments.
 */
package tv.vhx.ui.access

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import tv.vhx.R
import tv.vhx.ui.subscription.stepviews.ResumePurchaseStepFragment
import tv.vhx.ui.subscription.stepviews.SignInStepFragment
import tv.vhx.ui.subscription.stepviews.SignUpStepFragment

/** Opens one account step: sign in, sign up, the signed-in account's setup, or a purchase to associate. */
class AuthGateFragment : GateFragment() {

    enum class FirstStep { SIGN_IN, SIGN_UP, ACCOUNT_SETUP, RESUME_ASSOCIATION }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing flag reads as false. The free-tier message only replaces the gate's text, and
        // the step below still opens.
        if (requireArguments().getBoolean(FOR_FREE_TIER)) setMessage(R.string.subscription_free_tier_message_text)
        // The cast throws if the step is missing, and newInstance always stores one.
        when (requireArguments().getSerializable(FIRST_STEP) as FirstStep) {
            FirstStep.SIGN_IN -> showStep(SignInStepFragment())
            FirstStep.SIGN_UP -> showStep(SignUpStepFragment())
            FirstStep.ACCOUNT_SETUP -> onSignedIn()
            FirstStep.RESUME_ASSOCIATION -> showStep(ResumePurchaseStepFragment())
        }
    }

    companion object {
        private const val FIRST_STEP = "AuthGateFragment.FirstStep"
        private const val FOR_FREE_TIER = "AuthGateFragment.ForFreeTier"

        fun newInstance(firstStep: FirstStep, forFreeTier: Boolean = false) = AuthGateFragment().apply {
            arguments = bundleOf(FIRST_STEP to firstStep, FOR_FREE_TIER to forFreeTier)
        }
    }
}
