/*
 * Runs the sign-up step. A press creates an account from the typed email and password, then
 * fetches an OAuth token, and calls signedIn once both succeed. Any error is shown as the step's
 * message.
 */
package tv.vhx.ui.subscription.stepviews

import android.os.Bundle
import android.view.View
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import tv.vhx.R
import tv.vhx.api.models.subscription.NewUserSettings
import tv.vhx.api.models.subscription.UserAuthentication

/** Creates an account with an email and a password, then signs the viewer in with it. */
class SignUpStepFragment : StepFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        title.setText(R.string.subscription_sign_up_button)
        action.setText(R.string.subscription_sign_up_button)
        action.setOnClickListener {
            // Single.defer starts the token request only after the account call completes, and the
            // result is handled on the main thread.
            authViewModel.createAccount(UserAuthentication(email.text.toString(), password.text.toString()), NewUserSettings(false))
                .andThen(Single.defer { authViewModel.fetchOauthToken() })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ signedIn() }, ::showError)
                .addTo(disposables)
        }
    }
}
