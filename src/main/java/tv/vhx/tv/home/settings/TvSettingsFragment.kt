/*
 * Hosts the settings page inside the TV browse screen: it shows the app version and adds the
 * settings grid as a child fragment. It also restores purchases: a stored receipt not yet sent is
 * looked up through the auth view model, and on success the customer is signed in, the receipt is
 * cleared and the app is restarted.
 */
package tv.vhx.tv.home.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.leanback.app.BrowseSupportFragment
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.databinding.FragmentTvSettingsBinding
import tv.vhx.dialog.showNoSubscriptionFoundError
import tv.vhx.ui.access.AuthViewModel

/** The settings page of the TV home: the app's version over the [TvSettingsGridFragment] of the main settings. */
class TvSettingsFragment : Fragment(), BrowseSupportFragment.MainFragmentAdapterProvider {

    private val mainFragmentAdapter = BrowseSupportFragment.MainFragmentAdapter(this)
    private val authViewModel: AuthViewModel by viewModels()
    /**
     * Holds the restore subscriptions so onDestroy can dispose of them.
     */
    private val disposables = CompositeDisposable()

    override fun getMainFragmentAdapter() = mainFragmentAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentTvSettingsBinding.inflate(inflater, container, false).root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        FragmentTvSettingsBinding.bind(view).appVersion.text = VHXApplication.displayVersion
        // Added only on first creation; after recreation the child fragment manager restores the
        // existing grid, and replacing it would discard that restored state.
        if (savedInstanceState == null) {
            childFragmentManager.beginTransaction().replace(R.id.settingsRowFragment, TvSettingsGridFragment()).commit()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        disposables.clear()
    }

    /** Signs in the account that the site associates with the store purchase it has not been told of yet. */
    fun restorePurchase() {
        // With no stored receipt the error is shown and nothing is requested.
        val receipt = VHXApplication.preferences.unsentReceiptData ?: return showNoSubscriptionFoundError()
        authViewModel.findCustomer(receipt)
            .subscribe({ customer ->
                authViewModel.signCustomerIn(customer)
                // Cleared only after a successful lookup, so a failed one keeps the receipt for
                // another try.
                VHXApplication.preferences.unsentReceiptData = null
                activity?.let { VHXApplication.restart(it) }
            }, { showNoSubscriptionFoundError() })
            .addTo(disposables)
    }
}
