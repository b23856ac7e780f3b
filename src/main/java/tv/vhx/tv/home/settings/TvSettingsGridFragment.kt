/*
 * Shows one level of a TV settings menu as a single-column Leanback grid and turns each clicked
 * entry into navigation, a dialog or a preference change. Each fragment gets its Settings group
 * from its arguments; with no group it falls back to the signed-in or signed-out main menu. Two
 * live data observers re-sync the list whenever authentication or unlocked products change. They
 * either rebuild the main menu or, in the account group, add and remove subscription entries
 * through setupSubscriptionAction. Device revocation and account deletion requests are kept in
 * compositeDisposable, which is cleared on destroy or when their progress dialog is cancelled.
 */
package tv.vhx.tv.home.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.leanback.app.VerticalGridSupportFragment
import androidx.leanback.widget.BaseGridView
import androidx.leanback.widget.FocusHighlight
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.leanback.widget.VerticalGridPresenter
import androidx.lifecycle.lifecycleScope
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import kotlinx.coroutines.launch
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.controllers.UserController
import tv.vhx.dialog.showLegalDialog
import tv.vhx.dialog.showManageSubscriptionDialog
import tv.vhx.dialog.showQaListPreferencePicker
import tv.vhx.dialog.showSupportDialog
import tv.vhx.dialog.showTvDeleteAccountDialog
import tv.vhx.dialog.showTvManageDevicesDialog
import tv.vhx.dialog.showTvSignOutDialog
import tv.vhx.dialog.showTvSomethingWentWrongDialog
import tv.vhx.tv.home.OttDialog
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.ui.access.RoadblockGateFragment
import tv.vhx.ui.access.SubscriptionGateFragment
import tv.vhx.util.Branded

class TvSettingsGridFragment : VerticalGridSupportFragment(), OnItemViewClickedListener {

    companion object {
        const val KEY_SETTINGS = "key_settings"

        /**
         * The group travels in the fragment arguments, so a recreated fragment reads back the same
         * group under KEY_SETTINGS in onCreate.
         */
        fun newInstance(settings: Settings): TvSettingsGridFragment =
            TvSettingsGridFragment().apply {
                arguments = bundleOf(KEY_SETTINGS to settings)
            }
    }

    /**
     * Reassigned in onViewCreated when it is a main menu, so the list can switch between the
     * signed-in and signed-out variants after an authentication change.
     */
    private lateinit var settings: Settings.Group
    private lateinit var titleTextView: TextView

    /**
     * Tracks the revoke-devices and delete-account requests; clearing it disposes any request
     * still pending.
     */
    val compositeDisposable: CompositeDisposable = CompositeDisposable()

    private val homeActivity: TvHomeActivity?
        get() = activity as? TvHomeActivity

    /**
     * Evaluated on every read, so it follows the current login preference rather than the state
     * when the fragment was created.
     */
    private val mainSettings: Settings.Group
        get() = if (VHXApplication.preferences.isLoggedIn) {
            Settings.Main.SignedIn
        } else {
            Settings.Main.SignedOut
        }

    //region Public Methods
    //---------------------------------------------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing argument, or one that is not a Group, falls back to the main menu for the
        // current login state.
        settings = arguments?.getSerializable(KEY_SETTINGS) as? Settings.Group ?: mainSettings

        // Setup adapter
        val cardPresenter = TvSettingsCardPresenter()
        val arrayAdapter = Adapter<Settings>(cardPresenter)
        arrayAdapter.addAll(settings.options)
        adapter = arrayAdapter

        // Setup grid
        val vgp = object : VerticalGridPresenter(FocusHighlight.ZOOM_FACTOR_NONE, false) {
            init {
                // A single column makes the grid behave as a vertical list of cards.
                numberOfColumns = 1
            }

            override fun createGridViewHolder(parent: ViewGroup): ViewHolder {
                val viewHolder = super.createGridViewHolder(parent)
                viewHolder.gridView.apply {
                    windowAlignment = BaseGridView.WINDOW_ALIGN_BOTH_EDGE
                    // With the percentage offset at -1f, the grid aligns to both window edges
                    // instead of keeping the focused card at a fixed fraction of the height.
                    windowAlignmentOffsetPercent = -1f
                    // Custom spacing is applied only while the fragment is attached to a context;
                    // otherwise the grid keeps its default spacing.
                    this@TvSettingsGridFragment.context?.let {
                        verticalSpacing = it.resources.getDimensionPixelSize(R.dimen.tv_settings_grid_vertical_spacing)
                    }
                }
                return viewHolder
            }
        }

        gridPresenter = vgp

        onItemViewClickedListener = this

        // Listens for results from an OttDialog posted under CONCURRENT_VIEW in the child fragment
        // manager; only the MANAGE_DEVICES_SIGN_OUT action is handled and any other action is
        // ignored.
        childFragmentManager.setFragmentResultListener(OttDialog.CONCURRENT_VIEW, this) { _, bundle ->
            when (bundle.getString(OttDialog.ACTION_KEY)) {
                OttDialog.MANAGE_DEVICES_SIGN_OUT -> {
                    // Cancelling the progress dialog clears the whole composite, which abandons
                    // this revoke request and any other tracked request.
                    val dialog = OttDialog.newInstance().showProgress().setOnCancelListener { compositeDisposable.clear() }
                    // The progress dialog appears on subscribe and is dismissed on success and on
                    // error alike, with no separate error message.
                    AccessApiClient.revokeOtherDevicesToken()
                        .doOnSubscribe { dialog.show(childFragmentManager, null) }
                        .subscribeBy(
                            onError = { dialog.dismiss() },
                            onSuccess = { dialog.dismiss() },
                        )
                        .addTo(compositeDisposable)
                }
            }
        }
    }

    /**
     * Nests the grid built by the base class inside fragment_settings_grid, so the layout's own
     * title view can be shown next to the grid.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = inflater.inflate(R.layout.fragment_settings_grid, container, false)
        val frameLayout = (layout as ViewGroup)
        val baseView = super.onCreateView(inflater, container, savedInstanceState)
        frameLayout.addView(baseView)

        return frameLayout
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must be bound before the title assignment below, because setTitle writes straight into
        // this view.
        titleTextView = view.findViewById(R.id.title)

        title = settings.title

        // Submenus keep their options and only re-check the subscription entries; the main menu is
        // rebuilt from mainSettings, so signing in or out swaps the whole list.
        AccessApiClient.getAuthenticatedLiveData().observe(viewLifecycleOwner) {
            val adapter = adapter as Adapter<Settings>

            if (settings !is Settings.Main.SignedIn && settings !is Settings.Main.SignedOut) {
                setupSubscriptionAction()
                // Rebinds every card, since the presented values may depend on the new
                // authentication state.
                adapter.notifyItemRangeChanged(0, adapter.size())
                return@observe
            }

            settings = mainSettings

            adapter.clear()
            adapter.addAll(settings.options)

            // The QA entry is added after the main options, and only while the app points at the
            // QA server.
            if (VHXApplication.isUsingQaServer) {
                adapter.add(Settings.QA)
            }

            setupSubscriptionAction()

            adapter.notifyItemRangeChanged(0, adapter.size())
        }

        // A change in unlocked products can change subscriber status, so the subscription entries
        // are re-evaluated and all cards rebound.
        AccessApiClient.getUnlockedProductIdsLiveData().observe(viewLifecycleOwner) {
            adapter?.let { adapter ->
                setupSubscriptionAction()
                adapter.notifyItemRangeChanged(0, adapter.size())
            }
        }
    }

    override fun setTitle(title: CharSequence?) {
        titleTextView.text = title
    }

    override fun onDestroy() {
        super.onDestroy()
        compositeDisposable.clear()
    }

    override fun onItemClicked(
        itemViewHolder: Presenter.ViewHolder?,
        item: Any?,
        rowViewHolder: RowPresenter.ViewHolder?,
        row: Row?,
    ) {
        // Every grid item comes from a Settings list, so the cast is expected to hold.
        when (val option = item as Settings) {

            is Settings.Group -> homeActivity?.navigateToFragment(newInstance(option))

            is Settings.LoginOrSubscribe -> homeActivity?.navigateToFragment(RoadblockGateFragment())

            is Settings.Logout -> showSignOutDialog()

            is Settings.ManageDevices -> childFragmentManager.showTvManageDevicesDialog()

            is Settings.DeleteAccount -> {
                // deleteAccount runs only as the confirmation callback of the delete dialog.
                childFragmentManager.showTvDeleteAccountDialog(::deleteAccount)
            }

            is Settings.ManageSubscription -> {
                val subscriptionProvider = VHXApplication.preferences.userSubscriptionInfo?.subscriptionSource
                showManageSubscriptionDialog(subscriptionProvider)
            }

            is Settings.Support -> showSupportDialog()

            is Settings.Diagnostics -> homeActivity?.navigateToFragment(TVDiagnosticsFragment())

            is Settings.Legal -> showLegalDialog()

            is Settings.ContinuousPlayback -> handlePreferenceClick(option)

            is Settings.LoopVideos -> handlePreferenceClick(option)

            is Settings.RestorePurchase -> {
                // Call up to the Fragment via its parent
                val fragment = parentFragment as? TvSettingsFragment
                fragment?.restorePurchase()
            }

            is Settings.RenewSubscription -> homeActivity?.navigateToFragment(SubscriptionGateFragment())

            is Settings.QaOption -> {
                handleQaPreferenceClick(option)
            }
        }
    }

    //endregion

    //region Private Methods
    //---------------------------------------------------------------------------------------------

    private fun deleteAccount() {
        // On failure the loading dialog gives way to an error dialog; on completion the user is
        // signed out and the app restarted from the current activity.
        val loadingDialog = OttDialog.newInstance().showProgress().setOnCancelListener { compositeDisposable.clear() }
        // Runs in the view lifecycle scope, so the coroutine is cancelled if the view is destroyed
        // before the account client is handed over.
        viewLifecycleOwner.lifecycleScope.launch {
            UserController.withAccountApiClient { accountApiClient ->
                accountApiClient.delete()
                    .doOnSubscribe { loadingDialog.show(childFragmentManager, null) }
                    .subscribeBy(
                        onError = {
                            loadingDialog.dismiss()
                            showTvSomethingWentWrongDialog()
                        },
                        onComplete = {
                            loadingDialog.dismiss()
                            VHXApplication.signOut()
                            activity?.let { VHXApplication.restart(it) }
                        },
                    )
                    .addTo(compositeDisposable)
            }
        }
    }

    /**
     * Boolean and string preferences are updated in place; a string preference also pops the
     * activity back stack, which leaves this submenu.
     */
    private fun handlePreferenceClick(option: Settings.Option) {
        when (option.preference) {
            is Preference.BooleanPreference -> {
                option.preference.setValue()
            }

            is Preference.StringPreference -> {
                option.preference.setValue()
                (activity as? TvHomeActivity)?.supportFragmentManager?.popBackStack()
            }

            else -> {
                TODO("Handle click for other types of preferences")
            }
        }

        // A change to forceCTAsWhiteBackground recreates the hosting activity.
        if (option.preference.name == Preference.forceCTAsWhiteBackground.name) {
            (activity as? TvHomeActivity)?.recreate()
        }

        // Rebinds all cards so the displayed preference values match the new state.
        adapter.notifyItemRangeChanged(0, adapter.size())
    }

    /**
     * List preferences open a picker of option names, and the chosen one is passed to select; any
     * other QA preference goes through the normal preference handler.
     */
    private fun handleQaPreferenceClick(option: Settings.QaOption) {
        if (option.preference is Preference.ListPreference) {
            val options = option.preference.options.map { it.name }.toTypedArray()
            showQaListPreferencePicker(options) { selected ->
                option.preference.select(selected)
                adapter.notifyItemRangeChanged(0, adapter.size())
            }
        } else {
            handlePreferenceClick(option)
        }
    }

    private fun showSignOutDialog() {
        // The lambda runs after the user confirms sign-out in the dialog.
        showTvSignOutDialog {
            VHXApplication.signOut()

            // With an activity the app restarts; when detached, only the grid is rebound.
            activity?.let {
                VHXApplication.restart(it)
            } ?: adapter.notifyItemRangeChanged(0, adapter.size())
        }
    }

    /**
     * Only acts on the ManageAccount group of a paid brand. ManageSubscription stays only for
     * signed-in subscribers; RenewSubscription only for signed-in non-subscribers when sign-up is
     * enabled. For a signed-in non-subscriber with sign-up enabled, ManageSubscription is removed
     * and RenewSubscription is inserted at DeleteAccount's index, moving DeleteAccount down one
     * place.
     */
    private fun setupSubscriptionAction() {
        if (Branded.isFree) {
            return
        }
        if (settings != Settings.ManageAccount) {
            return
        }
        val adapter = adapter as? Adapter<Settings> ?: return

        val isSignedIn = UserController.isAuthenticated()
        val subscribed = isSignedIn && UserController.isSubscriber()

        val showSubscriptionButton =
            UserController.isAuthenticated() && !Branded.disableSignUp && !UserController.isSubscriber()

        if (!subscribed) {
            adapter.remove(Settings.ManageSubscription)
        } else if (adapter.indexOf(Settings.ManageSubscription) < 0) {
            adapter.add(adapter.indexOf(Settings.DeleteAccount), Settings.ManageSubscription)
        }

        if (!showSubscriptionButton) {
            adapter.remove(Settings.RenewSubscription)
        } else if (adapter.indexOf(Settings.RenewSubscription) < 0) {
            adapter.add(adapter.indexOf(Settings.DeleteAccount), Settings.RenewSubscription)
        }
    }

    //endregion
}
