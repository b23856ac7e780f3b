package tv.vhx.ui.subscription.stepviews.signup

import tv.vhx.R
import tv.vhx.tv.home.OttDialog

/** Tells the viewer on a phone that their account could not be created. */
class SignUpFailedDialog : OttDialog() {
    init {
        setTitle(R.string.registration_account_creation_title_error)
        setMessage(R.string.registration_invalid_name_or_email_text)
        setPrimaryButton(R.string.general_try_again_button)
    }
}
