/*
 * Builds the profile screen as a list of text rows: name editing, sign out and account deletion
 * for a logged-in viewer, support for everyone, and the app version below. The rows are rebuilt
 * from scratch on creation, on login changes and after a name change. Rename and delete requests
 * are observed on the main thread. They are collected in one disposable set that is cleared
 * together with the view.
 */
package tv.vhx.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.JsonObject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.controllers.UserController
import tv.vhx.databinding.FragmentProfileBinding
import tv.vhx.dialog.openSignOutDialog
import tv.vhx.dialog.showChangeNameDialog
import tv.vhx.dialog.showDialogIfNotFinishing
import tv.vhx.dialog.showGenericConnectionError
import tv.vhx.support.ZendeskHelper
import tv.vhx.util.AuthenticationObserver

/** The profile tab: the viewer's name, sign out, account deletion and the app version. */
class ProfileFragment : BaseFragment(), AuthenticationObserver {

    /**
     * Cleared, not disposed, in onDestroyView so the same set serves the next view.
     */
    private val disposables = CompositeDisposable()
    private var binding: FragmentProfileBinding? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentProfileBinding.inflate(inflater, container, false).also {
            binding = it
            it.appVersion.text = VHXApplication.displayVersion
            // Runs after binding is assigned, because showSettings writes into the binding's
            // container.
            showSettings()
        }.root

    override fun onDestroyView() {
        super.onDestroyView()
        // Pending requests are stopped before the binding goes, so their callbacks do not render
        // into a destroyed view.
        disposables.clear()
        binding = null
    }

    override fun onAuthenticateStateChanged(isAuthenticated: Boolean) {
        // Without a view there is no container to fill. The rows are built again in onCreateView.
        if (view != null) showSettings()
    }

    private fun showSettings() {
        // A fresh layout replaces the old one each time, so rows never pile up across calls.
        val settings = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }
        if (VHXApplication.preferences.isLoggedIn) {
            // The first row shows the stored name, or a generic title when none is stored. Tapping
            // it opens the rename dialog.
            settings.addRow(VHXApplication.preferences.userName ?: getString(R.string.settings_section_name_title_text), ::editName)
            settings.addRow(getString(R.string.settings_option_sign_out_text)) { openSignOutDialog { homeActivity?.signOut() } }
            settings.addRow(getString(R.string.general_prompt_delete_account_title_text), ::confirmDeleteAccount)
        }
        settings.addRow(getString(R.string.general_contact_support_text)) { ZendeskHelper.openZendeskActivity(requireContext(), true) }
        binding?.settingsContainer?.run { removeAllViews(); addView(settings) }
    }

    private fun LinearLayout.addRow(text: String, onClick: () -> Unit) =
        addView(TextView(context).apply { this.text = text; setOnClickListener { onClick() } })

    /**
     * Sends a JSON body with the single field name, holding the text entered in the dialog.
     */
    private fun editName() = showChangeNameDialog(VHXApplication.preferences.userName.orEmpty()) { name ->
        val body = JsonObject().apply { addProperty("name", name) }.toString().toRequestBody("application/json".toMediaType())
        // On success the stored customer gets the new name and the rows are rebuilt. On failure
        // nothing local changes and a connection error is shown.
        RestClient.apiServices.updateUserSettings(body)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = { showGenericConnectionError() }, onComplete = {
                VHXApplication.preferences.customer = VHXApplication.preferences.customer?.copy(userName = name)
                showSettings()
            })
            .addTo(disposables)
    }

    private fun confirmDeleteAccount() = showDialogIfNotFinishing { dialog ->
        dialog.setTitle(R.string.general_prompt_delete_account_title_text)
        dialog.setMessage(R.string.settings_option_delete_account_what_happens_to_content_message_text)
        dialog.setPrimaryButton(R.string.general_confirm_button) {
            // The account is deleted first; sign out runs only after the server confirms.
            UserController.withAccountApiClient { account ->
                account.delete()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(onError = { showGenericConnectionError() }, onComplete = { homeActivity?.signOut() })
                    .addTo(disposables)
            }
        }
        // The cancel button is given no action of its own.
        dialog.setSecondaryButton(R.string.general_cancel_button)
    }
}
