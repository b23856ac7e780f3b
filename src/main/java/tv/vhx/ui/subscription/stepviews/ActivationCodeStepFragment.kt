package tv.vhx.ui.subscription.stepviews

import android.os.Bundle
import android.view.View
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import tv.vhx.R

/** Shows a code to enter on the website and signs the TV in once the code is activated. */
class ActivationCodeStepFragment : StepFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        title.setText(R.string.subscription_activation_code_button)
        hideFields()
        action.isVisible = false
        viewLifecycleOwner.lifecycleScope.launch {
            runCatching { authViewModel.authenticateWithCode { code -> message.text = getString(R.string.subscription_activation_code_text, code) } }
                .onSuccess { signedIn() }
                .onFailure(::showError)
        }
    }
}
