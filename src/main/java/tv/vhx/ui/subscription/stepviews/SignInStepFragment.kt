package tv.vhx.ui.subscription.stepviews

import android.os.Bundle
import android.view.View
import io.reactivex.rxkotlin.addTo
import tv.vhx.R
import tv.vhx.VHXApplication

/** Signs the viewer in with their email and password. */
class SignInStepFragment : StepFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        title.setText(R.string.subscription_sign_in_button)
        action.setText(R.string.subscription_sign_in_button)
        action.setOnClickListener {
            VHXApplication.preferences.subscriptionEmail = email.text.toString()
            authViewModel.authenticate(email.text.toString(), password.text.toString())
                .subscribe({ signedIn() }, ::showError)
                .addTo(disposables)
        }
    }
}
