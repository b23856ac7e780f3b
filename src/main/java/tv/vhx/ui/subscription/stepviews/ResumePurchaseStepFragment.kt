/*
 * Shows a single resume-registration button. Pressing it looks up the customer for the stored
 * unsent receipt, signs that customer in and tells the gate.
 */
package tv.vhx.ui.subscription.stepviews

import android.os.Bundle
import android.view.View
import io.reactivex.rxkotlin.addTo
import tv.vhx.R
import tv.vhx.VHXApplication

/** Finds the account of the store purchase not yet associated and signs the viewer in as it. */
class ResumePurchaseStepFragment : StepFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        title.setText(R.string.subscription_resume_registration_button)
        hideFields()
        action.setText(R.string.subscription_resume_registration_button)
        action.setOnClickListener {
            // With no stored receipt the press does nothing.
            val receipt = VHXApplication.preferences.unsentReceiptData ?: return@setOnClickListener
            authViewModel.findCustomer(receipt)
                .subscribe({ customer ->
                    authViewModel.signCustomerIn(customer)
                    // The receipt is cleared only after sign-in, so a failed lookup keeps it for
                    // another try.
                    VHXApplication.preferences.unsentReceiptData = null
                    signedIn()
                }, ::showError)
                .addTo(disposables)
        }
    }
}
