/*
 * Runs the sign-in step, where a press first saves the typed email. It then signs in with the
 * email and password, or, when the password is empty, emails a magic link and waits for it to be
 * activated. Either path reports success through signedIn, and failure through the error message
 * or the magic-link error dialog.
 */
package tv.vhx.ui.subscription.stepviews

import android.os.Bundle
import android.view.View
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.authentication.AuthenticationResponse
import tv.vhx.dialog.showMagicLinkError
import tv.vhx.ui.access.AuthViewModel

/** Signs the viewer in with their email and password, or without a password through a link sent to the email. */
class SignInStepFragment : StepFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        title.setText(R.string.subscription_sign_in_button)
        action.setText(R.string.subscription_sign_in_button)
        action.setOnClickListener {
            VHXApplication.preferences.subscriptionEmail = email.text.toString()
            // An empty password chooses the magic-link path instead of a password sign-in.
            if (password.text.isNullOrEmpty()) return@setOnClickListener sendMagicLink()
            authViewModel.authenticate(email.text.toString(), password.text.toString())
                .subscribe({ signedIn() }, ::showError)
                .addTo(disposables)
        }
    }

    /** Emails a sign-in link and signs in once it is opened. */
    private fun sendMagicLink() {
        // On failure, the dialog can retry this whole request or clear the message.
        authViewModel.requestMagicLink()
            .observeOn(AndroidSchedulers.mainThread())
            .flatMap { result ->
                val link = result as AuthenticationResponse.Result.MagicLink
                message.text = getString(R.string.subscription_sign_in_magic_link_sent_text, email.text)
                // Waits on the link's status URL, checked at the view model's interval.
                authViewModel.waitLinkActivation(link.statusUrl, AuthViewModel.MAGIC_LINK_CHECK_INTERVAL)
            }
            .subscribe({ signedIn() }, { showMagicLinkError(::sendMagicLink) { message.text = "" } })
            .addTo(disposables)
    }
}
