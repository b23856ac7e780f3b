/*
 * Builds the browse screen as one vertical list that stacks a notification row, a featured row, a
 * resume row and a paged list of category rows, each fed by its own BrowseViewModel flow and
 * joined through a ConcatAdapter with load-state rows around them. Every row reports selections to
 * one listener, which sends an analytics event and then routes to the item's target, falling back
 * to a gate action when extra-file access is denied. Lifecycle, foreground and visibility
 * callbacks start and stop the view model's live check and reload the resume and notification
 * rows. LiveData observers reload or redraw rows when the customer or their unlocked products
 * change, and the toolbar, pull-to-refresh, tab-bar padding and one-off tip popups are set up
 * around the list.
 */
package tv.vhx.browse

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.VisibleForTesting
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.paging.LoadState
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.valrebex.player.ott.models.Item
import io.reactivex.rxkotlin.subscribeBy
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.AnalyticsItemType
import tv.vhx.api.analytics.Screen
import tv.vhx.api.analytics.bigpicture.BigPictureEvent
import tv.vhx.api.analytics.bigpicture.VxCollectionType
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.Customer
import tv.vhx.controllers.ExtraFileController
import tv.vhx.controllers.UserController
import tv.vhx.controllers.access.GateAction
import tv.vhx.extension.debugLog
import tv.vhx.extension.fadeIn
import tv.vhx.extension.lazyBind
import tv.vhx.extension.removeFromParent
import tv.vhx.home.HomeActivity
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.navigation.NavigationOptions
import tv.vhx.notifications.update.UpdateAppVersionManager
import tv.vhx.routing.GateActionRouter
import tv.vhx.routing.ItemRouter
import tv.vhx.ui.TipView
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.Branded
import tv.vhx.util.Device
import tv.vhx.util.adapters.pagination.DefaultLoadStateAdapter
import tv.vhx.util.connectivity.NoNetworkOverlayBaseFragment
import tv.vhx.util.ui.theme.ChangeThemeActivity
import tv.vhx.util.ui.theme.ThemeManager

/**
 * Inherits showNoNetworkOverlay, inflate and the network-retry, foreground, background and tab-bar
 * callbacks overridden below from NoNetworkOverlayBaseFragment.
 */
class BrowseFragment : NoNetworkOverlayBaseFragment() {
    // Lazy view binders
    private val toolbar: Toolbar? by lazyBind(R.id.browse_toolbar)
    /**
     * Declared nullable, so each use below goes through ?. and does nothing while it is null.
     */
    private val list: RecyclerView? by lazyBind(R.id.browse_list)
    /**
     * Internal instead of private so tests can read it.
     */
    @VisibleForTesting
    internal val swipeRefreshLayout: SwipeRefreshLayout? by lazyBind(R.id.refresh_layout)

    // Manages app data state
    private val viewModel: BrowseViewModel by viewModels { BrowseViewModel.Factory(Branded.siteId.toLong()) }

    // Listens for item selection and calls the navigation methods
    private val onBrowseItemSelectedListener: (BrowseAction) -> Unit = {
        when (it) {
            is BrowseAction.ItemSelected -> {
                // Analytics is sent before navigating; sendItemSelectedAnalytics may return
                // without sending, but navigation still runs.
                sendItemSelectedAnalytics(it.itemContext)
                navigateToFragment(it.itemContext, it.enterFullScreen)
            }
            is BrowseAction.NetworkError -> {
                // Shows the overlay; its retry path reaches onNetworkRetry, which retries the
                // category paging load.
                showErrorScreen()
            }
        }
    }

    /**
     * Shared only by the resume adapter and the categories adapter, so row views can move between
     * them; each of the three row types keeps at most 10 spare views.
     */
    private val recycledViewPool = RecyclerView.RecycledViewPool().apply {
        // The pool is keyed by the enum ordinal, so these limits apply only if the adapters report
        // view types equal to these ordinals.
        setMaxRecycledViews(BrowseRowItemsAdapter.RowViewType.VerticalRowViewType.ordinal, 10)
        setMaxRecycledViews(BrowseRowItemsAdapter.RowViewType.SquareRowViewType.ordinal, 10)
        setMaxRecycledViews(BrowseRowItemsAdapter.RowViewType.DefaultRowViewType.ordinal, 10)
    }

    // Adapter for the notification row
    @VisibleForTesting
    internal val notificationAdapter = BrowseRowAdapter(
        scope = lifecycleScope,
        itemCallback = BrowseRow.ItemCallback,
        onItemSelectedListener = onBrowseItemSelectedListener
    )

    // Adapter for the featured row
    private val featuredAdapter = BrowseRowAdapter(
        scope = lifecycleScope,
        itemCallback = BrowseRow.ItemCallback,
        onItemSelectedListener = onBrowseItemSelectedListener
    )

    // Adapter for the resume row - Displays items that are resumable
    private val resumeAdapter = BrowseRowAdapter(
        scope = lifecycleScope,
        itemCallback = BrowseRow.ItemCallback,
        recycledViewPool = recycledViewPool,
        onItemSelectedListener = onBrowseItemSelectedListener
    )

    // Adapter for the categories row - Displays the app categories
    private val categoriesPagingAdapter = BrowseCategoriesPagingAdapter(
        lifecycleScope = lifecycleScope,
        diffCallback = BrowseRow.CategoryRow.ItemCallback,
        recycledViewPool = recycledViewPool,
        onBrowseItemSelectedListener = onBrowseItemSelectedListener
    )

    /**
     * Bound to the browse screen; navigateToFragment asks it for the target of a selected item.
     */
    private var itemRouter = ItemRouter(Screen.BROWSE)
    private var lastOrientation = 0
    /**
     * The tip popup currently in use; the tip's dismiss callback sets it back to null.
     */
    private var tipView: TipView? = null

    private fun sendItemSelectedAnalytics(itemContext: ItemContext<*>) {
        val parent = itemContext.parent ?: return
        // Only a Category parent flagged featured counts as featured; any other parent type gives
        // false.
        val isFeatured = parent is ContextParent.Collection.Category && parent.featured
        val collectionType = VxCollectionType.from(parent)
        // Items with no analytics type send nothing, as does a context without a parent above.
        val itemType = AnalyticsItemType.from(itemContext.item) ?: return
        AnalyticsClient.sendEvent(
            BigPictureEvent.CollectionItemSelected(
                isFeatured,
                parent.id,
                collectionType,
                itemContext.item.id,
                parent.itemIndex,
                parent.itemsTotal,
                itemType,
                Screen.BROWSE
            )
        )
    }

    /**
     * Null when browsing is disabled and the user is not logged in; the gate-action branch of
     * navigateToFragment then does not navigate.
     */
    override fun getScreen(): Screen? =
        Screen.BROWSE.takeIf { VHXApplication.preferences.isBrowsingEnabled || VHXApplication.preferences.isLoggedIn }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflate(inflater, R.layout.fragment_browse, container)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // initViews needs the view in place, because setupConcatAdapter uses viewLifecycleOwner,
        // which a Fragment only provides once its view exists.
        super.onViewCreated(view, savedInstanceState)
        initViews()

        // Update the resume row if the customer changes
        AccessApiClient.customerLiveData.observe(
            viewLifecycleOwner,
            object : Observer<Customer?> {
                // Seeded with the current customer, so the value LiveData delivers on observe does
                // not reload when nothing changed; for example id "a" then "a" does nothing, while
                // "a" then null (no customer) reloads once and stores null.
                private var lastCustomerId: String? = AccessApiClient.customerLiveData.value?.id
                override fun onChanged(customer: Customer?) {
                    if (lastCustomerId != customer?.id) {
                        lastCustomerId = customer?.id
                        // Customer has changed so reload the resume row
                        viewModel.reloadResumeRow()
                    }
                }
            }
        )

        // Notify the adapters if user access changes (refreshes the category rows to update lock
        // states on their content)
        AccessApiClient.unlockedProductIdsLiveData.observe(
            viewLifecycleOwner,
            object : Observer<List<Long>?> {
                // Seeded the same way; lists compare element by element, so the same ids in a
                // different order still count as a change.
                private var lastProductIds = AccessApiClient.unlockedProductIdsLiveData.value
                override fun onChanged(productIds: List<Long>?) {
                    if (lastProductIds != productIds) {
                        lastProductIds = productIds
                        if (categoriesPagingAdapter.itemCount > 0) {
                            // Rebinds every loaded category so lock states are redrawn; skipped
                            // when no categories are loaded.
                            categoriesPagingAdapter.notifyItemRangeChanged(
                                0, categoriesPagingAdapter.itemCount
                            )
                        }
                    }
                }
            }
        )
    }

    /**
     * Starts collectors in the view lifecycle scope, so they are cancelled when the view is
     * destroyed and restarted when initViews runs again for a new view.
     */
    private fun setupConcatAdapter(): ConcatAdapter {
        // Load state adapters placed before and after the rows
        val headerLoadStateAdapter = DefaultLoadStateAdapter()
        val footerLoadStateAdapter = DefaultLoadStateAdapter()

        // Prepend state drives the loading row above the featured row and append state drives the
        // one at the very end.
        viewLifecycleOwner.lifecycleScope.launch {
            categoriesPagingAdapter.loadStateFlow.collect { loadStates ->
                headerLoadStateAdapter.loadState = loadStates.prepend
                footerLoadStateAdapter.loadState = loadStates.append
            }
        }

        // Reflect the paging load state in the refresh indicator
        viewLifecycleOwner.lifecycleScope.launch {
            // collectLatest drops stale updates; only a refresh in progress shows the spinner,
            // while prepend and append loads use the load-state rows.
            categoriesPagingAdapter.loadStateFlow.collectLatest { loadStates ->
                swipeRefreshLayout?.isRefreshing = loadStates.refresh is LoadState.Loading
            }
        }

        // Listen for app updates - Display the update row
        UpdateAppVersionManager.checkUpdateAvailableAndThen {
            // The notification row is collected only once this callback runs, so it stays empty
            // until then.
            viewLifecycleOwner.lifecycleScope.launch {
                viewModel.notificationRowFlow.collect { browseItemRow ->
                    notificationAdapter.submitData(browseItemRow)
                }
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.featuredRowFlow.collect { browseItemRow ->
                // Submit featured row to featured adapter
                featuredAdapter.submitData(browseItemRow)
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.resumeRowFlow.collect { browseItemRow ->
                // Submit resume row to resume adapter
                resumeAdapter.submitData(browseItemRow)
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.categoriesFlow.collect { pagingData ->
                categoriesPagingAdapter.submitData(pagingData)
            }
        }

        // Shared view types across all the concatenated adapters
        val config = ConcatAdapter.Config.Builder()
            .setIsolateViewTypes(false)
            .build()
        // Adapter order is display order: notification, header load state, featured, resume,
        // categories, footer.
        return ConcatAdapter(
            config,
            notificationAdapter,    // Adapter for the notification row
            headerLoadStateAdapter, // Adapter for the header load state
            featuredAdapter,        // Adapter for the featured row
            resumeAdapter,          // Adapter for the resume row - Displays items that are resumable
            categoriesPagingAdapter, // Adapter for the categories - Displays the app categories
            footerLoadStateAdapter  // Adapter for the footer load state
        )
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        // A fragment that is shown again with show or hide gets no onResume, so the notification
        // row is refreshed here as well.
        if (!hidden) {
            viewModel.refreshNotificationRowFlow()
        }
    }

    override fun onResume() {
        super.onResume()
        // Resume progress can change while the screen is away, so the row is reloaded each time it
        // comes back.
        viewModel.reloadResumeRow()
        lastOrientation = resources.configuration.orientation
        // Paired with stopLiveCheck in onPause and in onEnteredBackground.
        viewModel.startLiveCheck()
        viewModel.refreshNotificationRowFlow()
    }

    override fun onPause() {
        super.onPause()
        viewModel.stopLiveCheck()
        lastOrientation = resources.configuration.orientation
    }

    // Notify category adapter to update after layout change (device rotation) - Ensures layout change has been
    // completed before the content in the first two categories is refreshed.
    override fun onConfigurationChanged(newConfig: Configuration) {
        // Adds a one-shot listener because the new width is only known after the next layout pass.
        super.onConfigurationChanged(newConfig)

        view?.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                // Acts only when the right edge moved, for example 1080 to 2340 pixels on
                // rotation; layouts that keep the width leave the listener attached until one
                // changes it.
                if (right != oldRight) {
                    if (categoriesPagingAdapter.itemCount >= 2) {
                        // Only the first two categories are rebound; with fewer than two loaded,
                        // nothing is refreshed.
                        categoriesPagingAdapter.notifyItemRangeChanged(0, 2)
                    }
                    v.removeOnLayoutChangeListener(this)
                }
            }
        })
    }

    override fun onNetworkRetry() {
        super.onNetworkRetry()
        // Retries the failed category paging load; the other rows are not reloaded here.
        categoriesPagingAdapter.retry()
    }

    override fun onEnteredForeground() {
        super.onEnteredForeground()
        // Resets bottom padding to the tab bar height, like onTabBarHeightChanged.
        updateRecyclerViewPadding()
        viewModel.reloadResumeRow()
        viewModel.startLiveCheck()
        // Give the fragment view time to get its dimensions set by the system already,
        // and then display the tip view
        view?.postDelayed({ context?.let { showTipViewIfNeeded(it) } }, 1000)
    }

    override fun onTabBarHeightChanged() {
        super.onTabBarHeightChanged()
        updateRecyclerViewPadding()
    }

    /**
     * Removes the tip view but leaves the field set; once removed it is no longer shown, so the
     * next foreground can show a tip again.
     */
    override fun onEnteredBackground() {
        super.onEnteredBackground()
        viewModel.stopLiveCheck()
        tipView?.removeFromParent()
    }

    /**
     * Returns false, so this fragment never consumes the back press.
     */
    override fun onBackPressed(): Boolean = false

    private fun initViews() {
        list?.let {
            // Fixed size lets RecyclerView skip relayout of the list itself when its content
            // changes.
            it.setHasFixedSize(true)
            // Update the padding of the recyclerview to avoid overlap of items by the TabBar
            updateRecyclerViewPadding()
            val concatAdapter = setupConcatAdapter()
            it.adapter = concatAdapter

            // Keep the list at the top when rows are inserted at its start
            concatAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                    if (positionStart == 0) {
                        it.scrollToPosition(0)
                    }
                }
            })
        }

        swipeRefreshLayout?.let {
            // Sets the pull distance in pixels needed to trigger a refresh.
            it.setDistanceToTriggerSync(300)
            it.setOnRefreshListener {
                // Pull-to-refresh reloads through the view model; the spinner follows the
                // categories refresh state in setupConcatAdapter.
                viewModel.reloadBrowse()
            }
        }
        // Setup the toolbar
        setupToolbar()
    }

    // Setup the toolbar
    private fun setupToolbar() = toolbar?.also { toolbar ->
        try {
            // Wired before the menu is inflated, so clicks on any menu item reach
            // onToolbarOptionsItemSelected.
            toolbar.setOnMenuItemClickListener(::onToolbarOptionsItemSelected)
            toolbar.inflateMenu(R.menu.menu_collection)
            toolbar.menu?.let { menu ->
                // Setup cast button
                getHomeActivity()?.setUpMediaRouteButton(
                    menu, R.id.action_cast
                )
            }
        } catch (e: Exception) {
            // Any exception while setting up the menu is logged and ignored, so the QA-only setup
            // below still runs.
            toolbar.debugLog("Error while setting up Media Route Button: ${e.message}")
        }

        // On the QA server, the build label is shown and the navigation button opens the theme
        // picker.
        if (VHXApplication.isUsingQaServer) {
            view?.findViewById<TextView>(R.id.build_number)?.let { textView ->
                textView.text = "10025"
                textView.visibility = View.VISIBLE
            }
            // We need a way to change theme when debugging so use settings action button
            toolbar.setNavigationIcon(ThemeManager.getAttributeDrawable(toolbar.context, R.attr.actionBarSettingsDrawable))
            toolbar.setNavigationOnClickListener {
                activity?.let { activity ->
                    activity.startActivityForResult(
                        Intent(activity, ChangeThemeActivity::class.java), 2811
                    )
                }
            }
        }
    }

    fun onFirstDisplay() {
        // launchWhenResumed suspends the block while the fragment is not resumed, so the delay
        // only counts down while it is resumed.
        lifecycleScope.launchWhenResumed {
            delay(PERMISSION_DIALOG_DELAY)
            (activity as? HomeActivity)?.showPushPermissionDialogIfNeeded(false, Screen.BROWSE)
        }
    }

    /**
     * Shows the "No Network" overlay.
     */
    @VisibleForTesting
    internal fun showErrorScreen() = showNoNetworkOverlay()

    // Navigates to next fragment and handles authorizations
    private fun navigateToFragment(itemContext: ItemContext<Item>, enterFullscreen: Boolean) {
        // An empty array or one holding FULLSCREEN, spread into the vararg call below.
        val navigationOptions = mutableListOf<NavigationOptions>().also {
            if (enterFullscreen) {
                it.add(NavigationOptions.FULLSCREEN)
            }
        }.toTypedArray()

        try {
            // getTargetFor throws ExtraFileAccessDeniedException when access is denied; other
            // exceptions are not caught here.
            itemRouter.getTargetFor(itemContext, *navigationOptions).also {
                (getHomeActivity())?.navigateTo(it)
            }
        } catch (e: ExtraFileController.ExtraFileAccessDeniedException) {
            // Builds the gate action asynchronously; on error a toast is shown, on success it is
            // routed for the current screen, and nothing happens if getScreen or the home activity
            // is null.
            GateAction.Factory(BrandInteractor.siteApiClient).from(e.accessDenied).subscribeBy(
                onError = { VHXApplication.showToast(R.string.general_content_load_title_error) }
            ) { gateAction ->
                getScreen()?.also { screen ->
                    (getHomeActivity())?.also { nnActivity ->
                        GateActionRouter(screen)
                            .getTargetFor(gateAction)
                            .also { target -> nnActivity.navigateTo(target) }
                    }
                }
            }
        }
    }

    // Updates the padding of the recylerview to include the TabBar height
    private fun updateRecyclerViewPadding() =
        list?.let {
            // Falls back to the action bar height when there is no home activity or it reports no
            // tab bar height; only the bottom padding changes.
            val tabBarHeight = getHomeActivity()?.getTabBarHeight() ?: Device.actionBarHeight
            it.setPadding(it.paddingLeft, it.paddingTop, it.paddingRight, tabBarHeight)
        }

    private fun showTipViewIfNeeded(context: Context) {
        val tabContainer = getHomeActivity()?.findViewById<FrameLayout>(R.id.tab_content_container)
        // Does nothing while a tip is visible, so at most one tip shows at a time.
        if (tipView == null || !tipView!!.isShown) {
            var shown: Boolean
            // First, try to show purchases tip (if it wasn't shown yet)
            if (VHXApplication.preferences.showPurchasesTip) {
                // A null purchases manager counts as no purchases because of the == true check.
                val hasTvodPurchases = UserController.getPurchasesManager()?.hasTvodPurchases() == true
                if (hasTvodPurchases) {
                    showPurchasesTipView(context, tabContainer)
                    shown = true
                } else {
                    shown = false
                }
            } else {
                shown = false
            }
            // Otherwise, show the theme tip (if it wasn't shown yet)
            if (!shown && VHXApplication.preferences.showSwitchThemeTip) {
                showSwitchThemeTip(context, tabContainer)
            }
        }
    }

    private fun showPurchasesTipView(context: Context, container: FrameLayout?) {
        // get tip view instance
        tipView = TipView.newPurchaseInstance(context) { tipView = null }.apply {
            // Starts fully transparent so fadeIn animates it in.
            alpha = 0.0f
        }

        // display popup tooltip
        tipView?.showIn(container)?.fadeIn()
    }

    private fun showSwitchThemeTip(context: Context, container: FrameLayout?) {
        // Toggles themes: the light theme offers the default AppTheme and any other choice offers
        // the light theme.
        val nextTheme: Int = when (VHXApplication.preferences.chosenTheme) {
            R.style.LightAppTheme -> R.style.AppTheme
            else -> R.style.LightAppTheme
        }

        // get tip view instance
        tipView = TipView.newThemeInstance(context, nextTheme) { tipView = null }.apply {
            // Starts transparent for the fade-in, like the purchases tip.
            alpha = 0.0f
        }

        // display popup tooltip
        tipView?.showIn(container)?.fadeIn()
    }

    companion object {
        /**
         * Delay in milliseconds before onFirstDisplay asks for the push permission dialog.
         */
        const val PERMISSION_DIALOG_DELAY = 1000L
        const val TRANSITION_DURATION = 250L
    }
}
