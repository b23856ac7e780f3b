/*
 * Runs the home screen: four tab fragments are created once and shown or hidden in the tab
 * container, while detail, gate and metadata search screens are stacked above them through
 * navigateToFragment and navigateTo. Each stacked screen's back stack entry is named with the same
 * string as its fragment tag, and getVisibleFragment, findFragmentBehind and onBackPressed rely on
 * that to find the top screen. onCreate adds the welcome gate and splash, and onResume schedules
 * the splash pop, refreshes access data and registers authentication observers. Rx work goes into
 * compositeDisposable, which onStop clears. Deep links clear the navigation stack with delayed
 * pops before opening their target, and cast session callbacks resize the visible tab.
 */
package tv.vhx.home

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.mediarouter.app.MediaRouteButton
import com.google.android.exoplayer2.offline.DownloadService
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.valrebex.player.ott.models.video.OttVideo
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.VimeoOttPlayerActivity
import tv.vhx.api.RestClient
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.api.analytics.Screen
import tv.vhx.api.analytics.bigpicture.BigPictureEvent
import tv.vhx.api.client.local.legacy.LegacyDatabaseMigration
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.billing.BillingViewModel
import tv.vhx.browse.BrowseFragment
import tv.vhx.collection.CollectionDetailsFragment
import tv.vhx.controllers.ExtraFileController
import tv.vhx.controllers.PurchasesController
import tv.vhx.controllers.UserController
import tv.vhx.controllers.access.GateAction
import tv.vhx.dialog.LoadingDialog
import tv.vhx.dialog.getSubscriptionExpiredDialog
import tv.vhx.dialog.showManageDevicesDialog
import tv.vhx.dialog.showSessionEndedDialog
import tv.vhx.extension.addToContainer
import tv.vhx.extension.applyTheme
import tv.vhx.extension.debugLog
import tv.vhx.extension.popBackStackAllowingStateLoss
import tv.vhx.extension.setMargins
import tv.vhx.extension.stackTag
import tv.vhx.firebase.VHXFirebaseMessagingService
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.interactors.parentalgate.ParentalGateInteractor
import tv.vhx.interactors.subscription.SubscriptionTierInteractor
import tv.vhx.lists.ListsFragment
import tv.vhx.lists.ListsPagerAdapter
import tv.vhx.navigation.NavigationAnimation
import tv.vhx.navigation.NavigationController
import tv.vhx.profile.ProfileFragment
import tv.vhx.search.SearchFragment
import tv.vhx.tv.home.OttDialog
import tv.vhx.tvod.TvodDetailsFragment
import tv.vhx.ui.SplashScreenFragment
import tv.vhx.ui.access.AuthGateFragment
import tv.vhx.ui.access.GateFragment
import tv.vhx.ui.access.LaunchAnimation
import tv.vhx.ui.access.RoadblockGateFragment
import tv.vhx.ui.access.SsoManager
import tv.vhx.ui.access.SubscriptionGateFragment
import tv.vhx.ui.access.TvodGateFragment
import tv.vhx.ui.access.WelcomeGateFragment
import tv.vhx.ui.item.ContextParent
import tv.vhx.util.AuthenticationObserver
import tv.vhx.util.Branded
import tv.vhx.util.ConnectivityHelper
import tv.vhx.util.DeepLinkHelper
import tv.vhx.util.Device
import tv.vhx.util.download.DLManager
import tv.vhx.util.download.OfflineVideoDownloadService
import tv.vhx.util.download.offlineContentApi
import tv.vhx.video.VideoDetailsFragment
import tv.vhx.video.metadata.MetadataSearchFragment
import tv.vhx.video.playback.PlayerMediaSessionHandler

/**
 * Hosts the home screen of OTT apps.
 * This activity provides the following:
 * - tab navigation
 * - detail, gate and metadata search screens on top of the tabs
 * - cast controls
 */
class HomeActivity : VimeoOttPlayerActivity(), NavigationController {

    // Fragments
    private val browseFragment = BrowseFragment()
    /**
     * Each tab instance lives as long as the activity and is added under its HomeTabBarItem name
     * only when navigateToTab finds no fragment with that tag. listsFragment and profileFragment
     * are also added to the authentication observers on every resume, even before they are
     * attached.
     */
    private val searchFragment = SearchFragment()
    private val listsFragment = ListsFragment()
    private val profileFragment = ProfileFragment()

    // Lifecycle composite disposable for Rx
    private val compositeDisposable = CompositeDisposable()

    // UI Handler to schedule actions
    private val popBackStackHandler = Handler(Looper.getMainLooper())

    // Flag for the current authentication state
    private var isAuthenticated = false

    // Observers to be notified when authentication changes
    private val authenticationObservers = mutableSetOf<AuthenticationObserver>()

    /**
     * Set by a details screen and called when the concurrent viewing result asks to try again, or
     * after other devices' tokens have been revoked.
     */
    private var onTryPlayAgainListener: VideoDetailsFragment.OnTryAgainListener? = null

    /**
     * The screen that triggered the last permission prompt, sent with the accepted or closed
     * analytics event for that prompt.
     */
    private var pushPermissionScreen: Screen? = null
    /**
     * Non-null only on API 33+ when the permission was denied at creation time. It is cleared
     * after a grant, so showPushPermissionDialogIfNeeded becomes a no-op from then on.
     */
    private var pushPermissionLauncher: ActivityResultLauncher<String>? = null

    /**
     * Kept so the "manage_devices_cancel" result can show the same dialog again. It is reset to
     * null on try again or cancel.
     */
    private var concurrentViewingDialog: OttDialog? = null

    /**
     * Refers to the BillingViewModel object itself rather than creating an instance, so the
     * resume, destroy, activity-result and receipt calls all go to one shared object.
     */
    private val billingViewModel = BillingViewModel

    /**
     * Name of the HomeTabBarItem whose fragment is shown. navigateToTab sets it only once its
     * transaction commits, and it is written to the saved state.
     */
    private var visibleTabFragmentTag: String? = null

    /**
     * Records the animation that launchAccessGate was last called with.
     */
    private var gateFragmentLaunchAnimation: LaunchAnimation? = null

    /**
     * Wall-clock time in milliseconds of the last navigateTo commit. onBackPressed ignores presses
     * within BACK_DISABLED_DURATION of it: for example, a commit at 1000 and a back press at 1300
     * is dropped, because the gap of 300 is below 500.
     */
    private var lastFragmentCommit = 0L
    /**
     * At most one loading dialog exists: showLoadingDialog only creates one when this is null, and
     * dismissLoadingDialog clears it.
     */
    private var loadingDialog: LoadingDialog? = null

    /**
     * Used to access the [HomeTabBarFragment], resident fragment of HomeActivity.
     */
    private val homeTabBarFragment: HomeTabBarFragment?
        get() {
            // Looked up on each access instead of cached, so it follows whatever fragment is
            // attached to R.id.home_tab_bar. It yields null if none is attached or if it is not a
            // HomeTabBarFragment.
            return supportFragmentManager.findFragmentById(R.id.home_tab_bar) as? HomeTabBarFragment
        }

    /**
     * Used to access the [SearchFragment]
     */
    fun getSearchFragment() = searchFragment

    /**
     * Resolved by tag on each access, so it follows visibleTabFragmentTag. It is null when no
     * BaseFragment carries that tag.
     */
    private val visibleTabFragment: BaseFragment?
        get() = supportFragmentManager.findFragmentByTag(visibleTabFragmentTag) as? BaseFragment

    /**
     * Logged-in users never see the gate. For logged-out users, never gives false and always gives
     * true. first_launch shows the gate only while browsing is not yet enabled: a logged-out user
     * shows it at first, but not after a deep link or a back press on the roadblock gate has
     * enabled browsing.
     */
    private val shouldShowWelcomeGate: Boolean
        get() = !VHXApplication.preferences.isLoggedIn &&
                when(Branded.welcomeGatePolicy) {
                    Branded.WelcomeGatePolicy.never -> false
                    Branded.WelcomeGatePolicy.always -> true
                    Branded.WelcomeGatePolicy.first_launch -> !VHXApplication.preferences.isBrowsingEnabled
                }

    /**
     * The welcome gate is added before the splash, so the splash sits above it in gate_container
     * and on the back stack. Popping the splash entry in onResume then uncovers the welcome gate.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyTheme()
        setContentView(R.layout.activity_home)

        // Edge-to-edge layout: the listener turns the system bar top inset and the navigation bar
        // bottom inset into margins on the container. It returns the insets reduced by those
        // amounts so children do not apply them again.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        ViewCompat.setOnApplyWindowInsetsListener(findViewById<View>(R.id.container)) { view, insets ->
            val top = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top
            val bottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            // Apply the system bar insets as margins
            view.setMargins(top = top, bottom = bottom)
            insets.inset(0, top, 0, bottom)
        }

        // Show Welcome Gate based on policy and login state
        if (shouldShowWelcomeGate) {
            // Added first, so it ends up below the splash screen.
            showWelcomeGate()
        }

        showSplashScreen()

        // Seeded here so that onSignInCompleted can tell a fresh sign-in from a repeated call
        // while already logged in.
        isAuthenticated = VHXApplication.preferences.isLoggedIn

        // Handle Deeplink
        handleIntent(intent, searchFragment)

        // Tab Bar
        setUpTabBar(savedInstanceState)

        // Refreshes the my-list data. Errors are only logged, and the subscription is cancelled
        // when onStop clears compositeDisposable.
        UserController.withMyListManager {
            refresh()
                .subscribe(
                    { },
                    { debugLog("refresh()", it) }
                ).addToContainer(compositeDisposable)
        }

        // Must run before setupBackStackChangeListener below: with the never policy browsing
        // counts as enabled, so that method takes its timed branch.
        if (Branded.welcomeGatePolicy == Branded.WelcomeGatePolicy.never) {
            VHXApplication.preferences.isBrowsingEnabled = true
        }

        setFragmentResultListeners()
        setupBackStackChangeListener()

        registerForPushNotificationsPermission()

        startDownloadService()
    }

    /**
     * Calls browseFragment.onFirstDisplay once. If browsing is not enabled, gates may be covering
     * the tabs, so the call waits for the first back stack change after which browsing is enabled
     * or the user is logged in. The listener then removes itself so it fires only once. Otherwise
     * the call runs after the splash duration.
     */
    private fun setupBackStackChangeListener() {
        if (!VHXApplication.preferences.isBrowsingEnabled) {
            supportFragmentManager.addOnBackStackChangedListener(object : FragmentManager.OnBackStackChangedListener {
                override fun onBackStackChanged() {
                    if (VHXApplication.preferences.isBrowsingEnabled || VHXApplication.preferences.isLoggedIn) {
                        supportFragmentManager.removeOnBackStackChangedListener(this)
                        browseFragment.onFirstDisplay()
                    }
                }
            })
        } else {
            // launchWhenResumed suspends the block while the activity is not resumed. The delay
            // matches the splash pop scheduled in hideSplashScreenIfVisible, so first display
            // lines up with the splash going away.
            lifecycleScope.launchWhenResumed {
                delay(SPLASH_SCREEN_DURATION)
                browseFragment.onFirstDisplay()
            }
        }
    }

    /**
     * A plain start can throw IllegalStateException when the platform refuses a background service
     * start, and in that case it retries as a foreground start. The outer catch logs any other
     * failure, including one from the retry, instead of crashing onCreate.
     */
    private fun startDownloadService() {
        // Resume Downloads Service
        try {
            try {
                DownloadService.start(this, OfflineVideoDownloadService::class.java)
            } catch (e: IllegalStateException) {
                DownloadService.startForeground(this, OfflineVideoDownloadService::class.java)
            }
        } catch (e: Throwable) {
            AnalyticsClient.logException(e)
        }
    }

    override fun onStart() {
        super.onStart()

        // Branch links are set up only when a branch key is configured. Their callback feeds the
        // same onDeepLink path as intent deep links.
        if (Branded.branchKey != null) {
            DeepLinkHelper.initBranch(this) { collId: Long?, vidId: Long?, liveEventId: Long?, contextParent: ContextParent? ->
                onDeepLink(collId, vidId, liveEventId, contextParent)
            }
        }
    }

    /**
     * Runs on every resume, so each step here must tolerate repeats. hideSplashScreenIfVisible
     * stops once the splash is gone, and the observer set does not keep duplicates.
     */
    override fun onResume() {
        super.onResume()

        // Handle billing purchases
        billingViewModel.onResume(this)

        // Hide splash screen after delay.
        hideSplashScreenIfVisible()

        // Migrate old database if needed
        LegacyDatabaseMigration.migrate { }

        // Observers
        registerAuthenticationObservers()

        // Download Manager
        DLManager.setToastAllowed(true)

        // Each step starts only after the previous one succeeds. The final two-argument subscribe
        // receives either the result or the error, so BrandInteractor.onAccessUpdated runs on the
        // Default dispatcher whether the chain succeeded or failed.
        AccessApiClient.updateUserPermissions()
            .flatMap { BrandInteractor.getAppConfig().singleOrError() }
            .flatMap { SubscriptionTierInteractor.getAllSubscriptionTiers() }
            .flatMap { AccessApiClient.getPayPerViewStatus() }
            .subscribe { _, _ ->
                CoroutineScope(Dispatchers.Default).launch {
                    BrandInteractor.onAccessUpdated()
                }
            }
            .addTo(compositeDisposable)

        // The observer is a single field instance, so observing again on each resume with the same
        // owner does not register it twice in LiveData.
        RestClient.invalidRefreshTokenLiveData.observe(this, invalidRefreshTokenObserver)

        // Paired with AppClosed in onPause, so every resume and pause cycle sends one open and one
        // close event.
        AnalyticsClient.sendEvent(BigPictureEvent.AppOpened(null))
    }

    /**
     * Clearing all observers here and rebuilding the set in onResume means authentication changes
     * reach observers only while the activity is resumed.
     */
    override fun onPause() {
        super.onPause()
        unregisterAuthenticationObservers()
        DLManager.setToastAllowed(false)
        AnalyticsClient.sendEvent(BigPictureEvent.AppClosed)
    }

    override fun onStop() {
        // clear disposes every subscription but leaves the container usable, so onResume can add
        // new ones after a restart.
        compositeDisposable.clear()
        super.onStop()
    }

    override fun onDestroy() {
        billingViewModel.onDestroy()
        super.onDestroy()
    }

    // Pending back stack pops are dropped before the state is saved.
    override fun onSaveInstanceState(outState: Bundle) {
        popBackStackHandler.removeCallbacksAndMessages(null)
        // CURRENT_TAB_TAG is read back by setUpTabBar to reselect the same tab after recreation.
        outState.putString(VISIBLE_TAB_FRAGMENT_TAG, visibleTabFragmentTag)
        outState.putString(CURRENT_TAB_TAG, homeTabBarFragment?.selectedTabItem?.name)
        super.onSaveInstanceState(outState)
    }

    /**
     * The intent is handled first, then stored with setIntent so later getIntent calls return this
     * newest intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent, searchFragment)
        setIntent(intent)
    }

    /**
     * Called when a cast session is ending. The local video player is removed unless a
     * VideoDetailsFragment is attached and is the top visible screen, in which case it is kept.
     */
    override fun onSessionEnding() {
        val videoDetailsFragment = supportFragmentManager.findFragment<VideoDetailsFragment>()
        if(videoDetailsFragment == null || !isFragmentVisible(videoDetailsFragment)) {
            VHXApplication.player.removeVideoPlayer()
        }
        super.onSessionEnding()
    }

    /**
     * The lambda given to SsoManager signs out locally and restarts the app; SsoManager decides
     * when it runs for the request code. All results are also forwarded to billing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        SsoManager.onActivityResult(requestCode) {
            VHXApplication.signOut()
            VHXApplication.restart(this)
        }

        // Play billing
        billingViewModel.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Below Android 13 there is no runtime notification permission, so the token is sent at once.
     * On 13+ a launcher is registered only while the permission is denied.
     * registerForActivityResult has to be called before the activity starts, which is why this
     * runs from onCreate.
     */
    private fun registerForPushNotificationsPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            VHXFirebaseMessagingService.sendRegistrationTokenToBackend()
            return
        }

        // Checking membership in a one-element array is the same as comparing with
        // PERMISSION_DENIED.
        if (ContextCompat.checkSelfPermission(VHXApplication.context, Manifest.permission.POST_NOTIFICATIONS) in intArrayOf(
                PackageManager.PERMISSION_DENIED
            )
        ) {
            pushPermissionLauncher =
                registerForActivityResult(ActivityResultContracts.RequestPermission()) {
                    // On a grant, the token is sent and the launcher is dropped so later prompts
                    // return early. A refusal keeps the launcher, so the prompt can be tried
                    // again.
                    if (it) {
                        VHXFirebaseMessagingService.sendRegistrationTokenToBackend()
                        pushPermissionLauncher = null
                        AnalyticsClient.sendEvent(
                            PlatformEventType.NOTIFICATION_PROMPT_ACCEPTED,
                            pushPermissionScreen
                        )
                    } else
                        AnalyticsClient.sendEvent(
                            PlatformEventType.NOTIFICATION_PROMPT_CLOSED,
                            pushPermissionScreen
                        )
                }
        }
    }

    /**
     * Returns at once when no launcher exists. Otherwise it prompts if the user asked for it or if
     * the system reports no rationale is needed. For example, after a previous refusal
     * shouldShowRequestPermissionRationale is true, so only a call with userRequest = true
     * launches the prompt.
     */
    fun showPushPermissionDialogIfNeeded(userRequest: Boolean = false, screen: Screen) {
        val pushPermissionLauncher = pushPermissionLauncher ?: return

        if ((userRequest || !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pushPermissionScreen = screen
            AnalyticsClient.sendEvent(
                PlatformEventType.NOTIFICATION_PROMPT_TRIGGERED,
                pushPermissionScreen
            )
            pushPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /**
     * Finds the tab fragment by its item name. If none is found, pending transactions are executed
     * and the lookup repeats, so a fragment whose add was only just committed is found.
     * Reselecting the visible tab pops that tab's child back stack back to its root and returns.
     * Otherwise the current tab is hidden and the target is shown, or added if it does not exist
     * yet.
     */
    @Synchronized
    fun navigateToTab(homeTabBarItem: HomeTabBarFragment.HomeTabBarItem) {
        val newTabFragment = supportFragmentManager.findFragmentByTag(homeTabBarItem.name) as? BaseFragment
            ?: (supportFragmentManager.executePendingTransactions().run {
            supportFragmentManager.findFragmentByTag(homeTabBarItem.name) as? BaseFragment
        })

        // With no visible tab, a plain transaction is started. With a different visible tab, the
        // transaction begins by hiding it.
        val fragmentTransaction = if (visibleTabFragment == null) supportFragmentManager.beginTransaction() else {
            if (newTabFragment == visibleTabFragment) {
                (visibleTabFragment?.childFragmentManager)?.let {
                    // Popping after the state is saved would throw, hence the isStateSaved guard.
                    // Popping entry 0 inclusive empties the whole child stack: with 3 entries, all
                    // 3 are popped.
                    if (!it.isStateSaved && it.backStackEntryCount > 0) {
                        it.popBackStack(it.getBackStackEntryAt(0).name, POP_BACK_STACK_INCLUSIVE)
                    }
                }
                return
            }
            visibleTabFragment?.let { supportFragmentManager.beginTransaction().hide(it) }
        }

        // show returns the transaction, while the else branch yields null, so the elvis adds a new
        // instance only when no fragment was found. For example, the first SEARCH selection adds
        // searchFragment under the tag "SEARCH".
        fragmentTransaction?.run {
            setCustomAnimations(R.anim.fast_entrance, R.anim.slow_fade_out)
            setReorderingAllowed(true)
            if(newTabFragment != null) show(newTabFragment)
            else null
        } ?: fragmentTransaction?.add(
            R.id.tab_content_container, when (homeTabBarItem) {
                HomeTabBarFragment.HomeTabBarItem.BROWSE -> browseFragment
                HomeTabBarFragment.HomeTabBarItem.SEARCH -> searchFragment
                HomeTabBarFragment.HomeTabBarItem.LISTS -> listsFragment
                HomeTabBarFragment.HomeTabBarItem.PROFILE -> profileFragment
            }, homeTabBarItem.name
        )

        // The tag is updated only when the transaction actually commits, so visibleTabFragment
        // keeps pointing at the old tab until then.
        fragmentTransaction?.runOnCommit {
            visibleTabFragmentTag = homeTabBarItem.name
        }
        fragmentTransaction?.commitAllowingStateLoss()
    }

    /**
     * Goes through the tab bar so its selection state changes too. setUpTabBar connects the bar's
     * listener to navigateToTab.
     */
    fun selectTab(homeTabBarItem: HomeTabBarFragment.HomeTabBarItem) {
        homeTabBarFragment?.selectTabItem(homeTabBarItem)
    }

    //region Gate
    fun setOnTryAgainListener(onTryAgainListener: VideoDetailsFragment.OnTryAgainListener) {
        onTryPlayAgainListener = onTryAgainListener
    }

    fun removeOnTryAgainListener() {
        onTryPlayAgainListener = null
    }

    /**
     * With SSO, sign-out runs as an activity for result and is completed in onActivityResult. If
     * SsoManager gives no intent, nothing happens. Without SSO, the app signs out and restarts at
     * once.
     */
    fun signOut() {
        if (VHXApplication.preferences.ssoEnabled) {
            val signOutIntent = SsoManager.signOutIntent(this)
            if (signOutIntent != null) {
                startActivityForResult(signOutIntent, SsoManager.SIGN_OUT_REQUEST_CODE)
            }
        } else {
            VHXApplication.signOut()
            VHXApplication.restart(this)
        }
    }
    //endregion

    //region Gate Utils
    private fun showLoadingDialog() {
        // Calling it again while a dialog is shown does nothing, so the dialog is never stacked.
        if(loadingDialog == null) {
            loadingDialog = LoadingDialog.show(this)
        }
    }

    private fun dismissLoadingDialog() {
        loadingDialog?.dismiss()
        loadingDialog = null
    }

    /**
     * Enabling browsing keeps first_launch welcome gates from showing again. If a gate is attached
     * and not being removed, one back stack entry is popped. The loading dialog stays up until
     * clearNavigationStack finishes and the runnable's open call dismisses it.
     */
    private fun onDeepLinkPrepareAnd(activity: HomeActivity, runnable: Runnable) {
        VHXApplication.preferences.isBrowsingEnabled = true
        activity.apply {
            findSubscriptionFragment()?.takeIf { it.isAdded }?.let {
                supportFragmentManager.popBackStackAllowingStateLoss()
            }
            showLoadingDialog()
            clearNavigationStack { runnable.run() }
        }
    }
    //endregion

    //region Deep Linking

    private fun onDeepLink(collId: Long?, vidId: Long?, liveEventId: Long?, contextParent: ContextParent? = null) =
        when {

            // Cases are checked in order: collection with video, collection, video, live event.
            // For example, collId = 5 and vidId = 9 opens collection 5 focused on video 9. The
            // result is true when a target was scheduled, and false when every id is null.
            collId != null && vidId != null -> {
                onDeepLinkPrepareAnd(this) {
                    openCollectionAndVideo(collId, vidId)
                }
                true
            }

            collId != null -> {
                onDeepLinkPrepareAnd(this) {
                    openCollection(collId)
                }
                true
            }

            vidId != null -> {
                onDeepLinkPrepareAnd(this) {
                    openVideo(vidId, contextParent)
                }
                true
            }

            liveEventId != null -> {
                onDeepLinkPrepareAnd(this) {
                    openLiveEvent(liveEventId)
                }
                true
            }

            else -> false
        }

    private fun openVideo(vidId: Long, contextParent: ContextParent?) {
        dismissLoadingDialog()
        // navigateTo replaces this tag with the shared VideoDetailsFragment tag, so the id string
        // does not become the entry name.
        navigateToFragment(VideoDetailsFragment.newInstance(vidId, contextParent), vidId.toString())
    }

    private fun openCollection(collectionId: Long) {
        dismissLoadingDialog()
        navigateToFragment(CollectionDetailsFragment.newInstance(collectionId), collectionId.toString())
    }

    private fun openCollectionAndVideo(collectionId: Long, videoId: Long) {
        dismissLoadingDialog()
        navigateToFragment(CollectionDetailsFragment.newInstance(collectionId, videoId), collectionId.toString())
    }

    private fun openLiveEvent(liveEventId: Long) {
        dismissLoadingDialog()
        navigateToFragment(VideoDetailsFragment.newInstanceForLiveEvent(liveEventId, null))
    }

    //endregion

    private fun showWelcomeGate() {
        // The back stack entry is named with the fragment's stackTag, so a back press pops the
        // welcome gate like any other entry.
        supportFragmentManager.beginTransaction().apply {
            LaunchAnimation.FADE.applyToTransaction(this)
            val welcomeFragment = WelcomeGateFragment()
            add(R.id.gate_container, welcomeFragment, welcomeFragment.stackTag)
            addToBackStack(welcomeFragment.stackTag)
            setReorderingAllowed(true)
            commitAllowingStateLoss()
        }
    }

    /**
     * Named SPLASH_SCREEN_TAG so hideSplashScreenIfVisible can pop it by name. Popping inclusively
     * removes this entry and any entries added after it, but not the welcome gate below it.
     */
    private fun showSplashScreen() {
        val splashFragment = SplashScreenFragment()
        supportFragmentManager.beginTransaction().apply {
            LaunchAnimation.FADE.applyToTransaction(this)
            add(R.id.gate_container, splashFragment, SPLASH_SCREEN_TAG)
            addToBackStack(SPLASH_SCREEN_TAG)
            setReorderingAllowed(true)
            commitAllowingStateLoss()
        }
    }

    /**
     * Returns early once the splash is gone, so repeated resumes schedule nothing. The pop waits
     * SPLASH_SCREEN_DURATION, is skipped if the state has been saved by then, and any exception
     * from it is logged rather than thrown.
     */
    private fun hideSplashScreenIfVisible() {
        supportFragmentManager.findFragmentByTag(SPLASH_SCREEN_TAG) ?: return
        VHXApplication.uiHandler.postDelayed(
            {
                try {
                    supportFragmentManager.takeIf { !it.isStateSaved }?.popBackStack(
                        SPLASH_SCREEN_TAG,
                        POP_BACK_STACK_INCLUSIVE
                    )
                } catch (e: Exception) {
                    AnalyticsClient.logException(e)
                }
            },
            SPLASH_SCREEN_DURATION
        )
    }

    //region Setup top navigation
    private fun setUpTabBar(savedInstanceState: Bundle?) {
        // The listener is set before selectTabItem, so selecting the restored tab, or BROWSE when
        // none was saved or the name is unknown, goes through navigateToTab. The lists badge
        // observable can be null, and its errors are ignored.
        homeTabBarFragment?.apply {
            onTabSelectedListener = { navigateToTab(it) }
            selectTabItem(
                savedInstanceState?.getString(CURRENT_TAB_TAG)?.let {
                    HomeTabBarFragment.HomeTabBarItem.findByName(it)
                } ?: HomeTabBarFragment.HomeTabBarItem.BROWSE
            )
            // Notification badges
            val listsTabItem = HomeTabBarFragment.HomeTabBarItem.LISTS
            NotificationBadgeManager.getBadgeObservable(listsTabItem)
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeBy(
                    onError = {

                    },
                    onNext = { showBadge ->
                        // No badge while the offline tab of the lists screen is already shown
                        val visibleListsFragment = visibleTabFragment as? ListsFragment
                        if (visibleListsFragment?.selectedTab != ListsPagerAdapter.Tab.OFFLINE && showBadge) {
                            // The badge shows only when the observable reports true and the
                            // visible tab is not the lists screen on its OFFLINE page.
                            showNotificationBadge(listsTabItem)
                        } else {
                            hideNotificationBadge(listsTabItem)
                        }
                    },
                )?.addToContainer(compositeDisposable)
        }
    }

    /**
     * Clears all [VideoDetailsFragment]s and [CollectionDetailsFragment]s from the
     * navigation stack with a small delay in between each action
     *
     * @param endAction: action to be performed once the stack has been completely cleared.
     */
    private fun clearNavigationStack(endAction: () -> Unit = {}) {
        // Pending transactions are executed first so the entry count includes them.
        // backstacksDelays holds 250 ms for each attached video or collection details fragment.
        // Pop i is posted with no delay for i = 0, with that list's value for indexes up to
        // lastIndex, and with no delay after that. endAction runs after the sum of the list.
        // Example: 3 entries and 2 details fragments give pops at 0, 250 and 0 ms, and endAction
        // at 500 ms.
        supportFragmentManager.executePendingTransactions()
        val backstackEntryCount = supportFragmentManager.backStackEntryCount
        val backstacksDelays = supportFragmentManager.fragments
            .filter { it is VideoDetailsFragment || it is CollectionDetailsFragment }.asReversed()
            .map { if (it is VideoDetailsFragment || it is CollectionDetailsFragment) 250L else 0L }
        for (i in 0 until backstackEntryCount) {
            val backstackDelay = when {
                i == 0 -> 0L
                i <= backstacksDelays.lastIndex -> backstacksDelays[i]
                else -> 0L
            }
            // These go through popBackStackHandler, so onSaveInstanceState drops any pops and the
            // end action still pending.
            popBackStackHandler.postDelayed({ supportFragmentManager.popBackStackAllowingStateLoss() }, backstackDelay)
        }
        popBackStackHandler.postDelayed({ endAction() }, backstacksDelays.sum())
    }
    //endregion

    //region Handle navigation and transactions
    private fun handleIntent(intent: Intent, searchFragment: SearchFragment) {
        // DeepLinkHelper reports what it finds back through onDeepLink, the same path that Branch
        // links use.
        DeepLinkHelper.handleIntent(intent, searchFragment, ::onDeepLink)
    }

    /**
     * If sign-up is disabled and the user is logged in, the expired dialog is shown instead of a
     * gate. Logged-out users get the sign-up auth gate for free content, or otherwise the
     * roadblock. Logged-in users get the subscription gate, or the resume-association auth gate if
     * unsent receipt data exists.
     */
    @Deprecated("Use a Router and a [NavigationController] to launch gates")
    fun launchAccessGate(
        launchAnimation: LaunchAnimation = LaunchAnimation.FADE,
        forFreeContent: Boolean = false,
    ) {
        if(Branded.disableSignUp && VHXApplication.preferences.isLoggedIn) {
            getSubscriptionExpiredDialog().show(supportFragmentManager)
        } else {
            gateFragmentLaunchAnimation = launchAnimation
            val nextFragment = if (!VHXApplication.preferences.isLoggedIn) {
                if(forFreeContent) {
                    AuthGateFragment.newInstance(AuthGateFragment.FirstStep.SIGN_UP)
                } else {
                    RoadblockGateFragment()
                }
            } else {
                if(VHXApplication.preferences.unsentReceiptData == null) {
                    SubscriptionGateFragment()
                } else {
                    AuthGateFragment.newInstance(AuthGateFragment.FirstStep.RESUME_ASSOCIATION)
                }
            }
            // navigateToFragment drops a GateFragment destination when another gate is already
            // attached, so repeated calls do not stack gates.
            navigateToFragment(nextFragment, nextFragment.stackTag, launchAnimation.animationArray)
        }
    }

    /**
     * Does nothing for logged-out users. The permission refresh result and any error are ignored.
     * Afterwards, if UserController.isSubscriber() returns true, it launches the access gate, or
     * shows the expired dialog when sign-up is disabled.
     */
    fun launchSubscriptionGateIfNeeded(
        launchAnimation: LaunchAnimation = LaunchAnimation.FADE,
    ) {
        if (VHXApplication.preferences.isLoggedIn) {
            AccessApiClient.updateUserPermissions()
                .subscribe { _, _ ->
                    if (UserController.isSubscriber()) {
                        if (!Branded.disableSignUp){
                            launchAccessGate(launchAnimation, false)
                        } else {
                            getSubscriptionExpiredDialog().show(supportFragmentManager)
                        }
                    }
                }
                .addTo(compositeDisposable)
        }
    }

    /**
     * Returns the first attached GateFragment that is not being removed. It blocks stacking a
     * second gate and lets deep links close an open gate.
     */
    private fun findSubscriptionFragment(): GateFragment? {
        val gateFragments = supportFragmentManager.fragments.filterIsInstance<GateFragment>()
        return gateFragments.firstOrNull { !it.isRemoving }
    }

    /**
     * Compares with the top back stack screen, or with the visible tab when the back stack is
     * empty.
     */
    fun isFragmentVisible(fragment: Fragment) = fragment == getVisibleFragment()

    /**
     * Walks the back stack from the top down and resolves each entry name as a tag. Entries that
     * are not BaseFragments, or that are the given fragment, are skipped. Example: with stack [A,
     * B] and fragment B, index 1 gives B and is skipped, so index 0 returns A. An exhausted stack
     * returns the visible tab.
     */
    fun findFragmentBehind(fragment: Fragment, startIndex: Int = supportFragmentManager.backStackEntryCount - 1): Fragment? {
        return if(startIndex >= 0) {
            (supportFragmentManager.findFragmentByTag(supportFragmentManager.getBackStackEntryAt(startIndex).name) as? BaseFragment)
                ?.takeIf {
                    it != fragment
                } ?: findFragmentBehind(fragment, startIndex - 1)
        } else {
            visibleTabFragment
        }
    }

    /**
     * Depends on navigateTo using the same string for the fragment tag and the entry name. Falls
     * back to the visible tab when the back stack is empty.
     */
    private fun getVisibleFragment() = supportFragmentManager.backStackEntryCount.dec().takeIf { it >= 0 }?.let {
        supportFragmentManager.findFragmentByTag(supportFragmentManager.getBackStackEntryAt(it).name)
    } ?: visibleTabFragment

    /**
     * The top entry's fragment is asked first. If its onBackPressed returns true the entry stays,
     * otherwise it is popped, and it stops receiving authentication changes either way. A popped
     * roadblock gate enables browsing. With an empty stack, the metadata search overlay, which is
     * never on the back stack, is removed. If there is none, the visible tab may handle the press,
     * and otherwise the activity finishes.
     */
    override fun onBackPressed() {

        if (System.currentTimeMillis() - lastFragmentCommit < BACK_DISABLED_DURATION) {
            return
        }

        val backstackEntryCount = supportFragmentManager.backStackEntryCount
        val metadataSearchFragment =
            supportFragmentManager.findFragmentByTag("tv.vhx.video.metadata.MetadataSearchFragment")
        if (backstackEntryCount > 0) {
            val stackName = supportFragmentManager.getBackStackEntryAt(backstackEntryCount - 1).name
            val candidate = supportFragmentManager.findFragmentByTag(stackName)
            val shouldCloseHome = (candidate as? BaseFragment)?.onBackPressed() ?: false
            (candidate as? AuthenticationObserver)?.let(::unregisterAuthenticationObserver)
            if (!shouldCloseHome) {
                if (candidate is RoadblockGateFragment) {
                    VHXApplication.preferences.isBrowsingEnabled = true
                }
                supportFragmentManager.popBackStackAllowingStateLoss()
            }
        } else if (metadataSearchFragment != null) {
            // There is a metadata search fragment to dismiss
            supportFragmentManager.beginTransaction()
                .setCustomAnimations(0, R.anim.push_down_out, 0, 0)
                .remove(metadataSearchFragment).commit()
        } else {
            getVisibleFragment()?.let {
                val handledByChild = if (it is BaseFragment) it.onBackPressed() else false
                if (!handledByChild) {
                    finish()
                }
            } ?: finish()
        }
    }
    //endregion


    /* OVERRIDES START HERE */

    override fun navigateToAsyncIntent(asyncIntent: Single<Intent>) {
        // Each intent emitted is either started or, when a parental gate is required, replaced by
        // the parental roadblock. An access-denied error becomes a gate target built from its
        // access data, and a missing handler activity shows a toast. Other errors are logged when
        // the network is reachable and shown as a connection toast when it is not.
        asyncIntent.map { intent ->
            if (ParentalGateInteractor.shouldShowParentalGateForIntent(intent)) {
                navigateToFragment(
                    ParentalGateInteractor.createRoadblockFragment(
                        "ParentalStepGate.openExtraMobile",
                        intent.data,
                    )
                )
            } else {
                startActivity(intent)
            }
        }
        .onErrorResumeNext { exception: Throwable ->
            when (exception) {
                is ExtraFileController.ExtraFileAccessDeniedException -> {
                    GateAction.Factory(BrandInteractor.siteApiClient)
                        .from(exception.accessDenied)
                        .map { gateAction -> GateTargetFactory.getGateTarget(gateAction) }
                        .map { navigationTarget -> navigateTo(navigationTarget) }
                }

                is ActivityNotFoundException -> {
                    VHXApplication.showToast(R.string.general_actions_download_not_supported_error)
                    Single.just(Unit)
                }

                else -> {
                    if (ConnectivityHelper.hasNetworkAccess) {
                        AnalyticsClient.logException(exception)
                    } else {
                        VHXApplication.showToast(R.string.general_errors_generic_check_connection_error)
                    }
                    Single.just(Unit)
                }
            }
        }
        .subscribe()
        .addTo(compositeDisposable)
    }

    /**
     * The destination's type decides whether an existing screen is reused or popped before
     * pushing. Video details reload a visible details screen, or pop the old one so only one
     * exists. Metadata search updates the existing overlay's arguments. Collection details reuse
     * the nearest collection screen that does not force-hide details. TVOD details drop the
     * previous TVOD entry. Offline, only metadata search and fully downloaded videos open;
     * everything else shows a connection toast.
     */
    override fun navigateToFragment(
        destination: Fragment,
        fragmentTag: String?,
        overrideAnimations: IntArray?
    ) {
        // An already attached gate blocks any new GateFragment. A gate without its own animations
        // fades in.
        val navigationAnimation = if(destination is GateFragment && findSubscriptionFragment() != null) {
            return
        } else if(destination is GateFragment) {
            overrideAnimations ?: NavigationAnimation.Fade.animationResources
        } else {
            overrideAnimations
        }

        billingViewModel.refreshUnsentReceiptData()
        if (destination is VideoDetailsFragment) {
            (getVisibleFragment() as? VideoDetailsFragment)
                ?.let {
                    destination.arguments?.let { args ->
                        it.loadVideoFromBundle(args)
                    }
                    return
                } ?: run {
                supportFragmentManager.takeIf {
                    it.findFragmentByTag("tv.vhx.video.VideoDetailsFragment") != null
                }?.popBackStack("tv.vhx.video.VideoDetailsFragment", POP_BACK_STACK_INCLUSIVE)
            }
        } else if(destination is MetadataSearchFragment) {
            val metadataSearchFragment = supportFragmentManager.findFragmentByTag("tv.vhx.video.metadata.MetadataSearchFragment") as? MetadataSearchFragment
            metadataSearchFragment?.apply {
                destination.arguments?.let {
                    arguments = it
                }
                return
            }
        } else if (destination is CollectionDetailsFragment) {
            (0 until supportFragmentManager.backStackEntryCount)
                .reversed()
                .firstNotNullOfOrNull {
                    (supportFragmentManager.findFragmentByTag(supportFragmentManager.getBackStackEntryAt(it).name) as? CollectionDetailsFragment)
                        ?.takeIf { collectionDetailsFragment ->
                            !collectionDetailsFragment.forceHideDetails
                        }
                }?.let {
                    destination.arguments?.let { args ->
                        it.loadCollection(args)
                    }
                    // Once the existing collection screen has been reloaded, any video details
                    // entry above it is popped so the collection becomes the top screen.
                    supportFragmentManager.popBackStack("tv.vhx.video.VideoDetailsFragment", POP_BACK_STACK_INCLUSIVE)
                    return
                } ?: run {
                // With no collection to reuse, a video details entry is popped at once, so the new
                // collection is not pushed above a details screen.
                supportFragmentManager.popBackStackImmediate("tv.vhx.video.VideoDetailsFragment", POP_BACK_STACK_INCLUSIVE)
            }
        } else if (destination is TvodDetailsFragment) {
            val oldFragment = supportFragmentManager.fragments
                .filterIsInstance<TvodDetailsFragment>()
                .lastOrNull()
            oldFragment?.let {
                if (it.tag == fragmentTag) {
                    // A flag of 0 pops only the entries above the matching one, so the same TVOD
                    // screen becomes visible again instead of being added a second time.
                    supportFragmentManager.popBackStack(oldFragment.tag, 0)
                    return
                }
                supportFragmentManager.popBackStack(oldFragment.tag, POP_BACK_STACK_INCLUSIVE)
            }
        }

        if((destination !is MetadataSearchFragment) && !ConnectivityHelper.hasNetworkAccess) {
            if(destination is VideoDetailsFragment) {
                destination.arguments?.let { args ->
                    val videoID = args.getLong("videoId")
                    offlineContentApi
                        .hasCompleted(videoID)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeBy(
                            onError = {
                            },
                            onSuccess = { hasCompleted ->
                                if(hasCompleted == true) {
                                    // Called only if the offline store reports the video as fully
                                    // downloaded. The lookup runs on the io scheduler, and its
                                    // errors are ignored.
                                    navigateTo(destination, fragmentTag, navigationAnimation)
                                } else {
                                    VHXApplication.showToast(R.string.general_errors_generic_check_connection_error)
                                }
                            }
                        )
                        .addToContainer(compositeDisposable)
                } ?: run {
                    // Returns without doing anything when a details destination has no arguments.
                    return
                }
            } else {
                VHXApplication.showToast(R.string.general_errors_generic_check_connection_error)
            }
        } else {
            navigateTo(destination, fragmentTag, navigationAnimation)
        }
    }

    /**
     * Does nothing while the activity is finishing. The animation array is read as enter, exit,
     * pop enter and pop exit, so it needs at least four entries. With the defaults, a video
     * details screen gets fade_in_fast instead of fade_in when it is shown again.
     */
    private fun navigateTo(fragment: Fragment, tag: String? = null, customAnimations: IntArray? = null) {

        if (isFinishing) {
            return
        }

        // Gates, metadata search and all other screens each go into their own container, so a gate
        // can cover a details screen.
        val containerId = when (fragment) {
            is GateFragment -> R.id.gate_container
            is MetadataSearchFragment -> R.id.metadata_search_container
            else -> R.id.details_container
        }
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.setReorderingAllowed(true)

        val animations = customAnimations ?: DEFAULT_NAV_ANIMATIONS
        // Video details use a fast fade-in when shown again.
        val pushEnterAnimationId = if (fragment is VideoDetailsFragment) R.anim.fade_in_fast else animations[2]
        fragmentTransaction.setCustomAnimations(
            animations[0],
            animations[1],
            pushEnterAnimationId,
            animations[3]
        )

        // Sets the time that onBackPressed compares against, so a back press right after a push is
        // ignored.
        lastFragmentCommit = System.currentTimeMillis()

        (fragment as? AuthenticationObserver)?.let(this::registerAuthenticationObserver)

        var fragmentTag = tag

        // Video details always use the same tag
        if (fragment is VideoDetailsFragment) {
            // A single shared tag lets navigateToFragment pop or find video details by one name,
            // whatever tag the caller passed.
            fragmentTag = "tv.vhx.video.VideoDetailsFragment"
        }

        fragmentTransaction.add(containerId, fragment, fragmentTag)

        // MetadataSearchFragment is not added to the back stack
        if (fragment !is MetadataSearchFragment) {
            // The entry is named with the tag, which is how getVisibleFragment and onBackPressed
            // map entries back to fragments.
            fragmentTransaction.addToBackStack(fragmentTag)
        }

        // Hide the currently visible fragment
        getVisibleFragment()?.let {
            // A TVOD gate and the metadata overlay keep the previous screen visible underneath
            // them.
            if (fragment !is TvodGateFragment && fragment !is MetadataSearchFragment) {
                fragmentTransaction.hide(it)
            }
        }
        fragmentTransaction.commitAllowingStateLoss()
    }

    override fun showDialog(dialog: DialogFragment) {
        // Uses the dialog's class name as its tag.
        dialog.show(supportFragmentManager, dialog::class.java.name)
    }

    /* HELPER METHODS START HERE */

    //region Helper Methods
    private fun registerAuthenticationObservers() {
        // The set removes duplicates, so repeated resumes do not add the same observer twice. The
        // lists and profile tabs are added even before they are attached.
        authenticationObservers += supportFragmentManager.fragments.filterIsInstance<AuthenticationObserver>()
        authenticationObservers.add(listsFragment)
        authenticationObservers.add(profileFragment)
    }

    private fun registerAuthenticationObserver(authenticationObserver: AuthenticationObserver) {
        authenticationObservers += authenticationObserver
    }

    private fun unregisterAuthenticationObservers() {
        authenticationObservers.clear()
    }

    private fun unregisterAuthenticationObserver(authenticationObserver: AuthenticationObserver) {
        authenticationObservers -= authenticationObserver
    }

    //endregion Helper Methods

    /**
     * Finds the first fragment of type T that is not being removed.
     */
    private inline fun <reified T : Fragment> FragmentManager.findFragment() =
        fragments.asSequence().filterIsInstance<T>().firstOrNull { !it.isRemoving }

    /**
     * When signing in from a logged-out state with an email different from the previous one,
     * existing downloads are cleared before downloads resume. For example, previousEmail a and
     * userEmail b clears them. Observers are told the new state in a later posted task on the UI
     * handler.
     */
    fun onSignInCompleted() {
        if(!isAuthenticated){
            val preferences = VHXApplication.preferences
            if (preferences.previousEmail != preferences.userEmail) {
                DLManager.clearDownloads()
            }
        }
        DLManager.resumeAllDownloads()
        isAuthenticated = VHXApplication.preferences.isLoggedIn
        VHXApplication.uiHandler.post{
            authenticationObservers.forEach { it.onAuthenticateStateChanged(isAuthenticated) }
        }
    }

    //Cast methods
    fun setUpMediaRouteButton(menu: Menu, id: Int) {
        try {
            // The cast button is set up only when Play services report SUCCESS and the menu item's
            // action view is a MediaRouteButton. Any exception is only logged.
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(applicationContext) == ConnectionResult.SUCCESS) {
                (menu.findItem(id).actionView as? MediaRouteButton)?.let {
                    CastButtonFactory.setUpMediaRouteButton(it.context, menu, id)
                }
            }
        } catch (e: Exception) {
            debugLog("setUpMediaRouteButton()", e)
        }
    }

    fun setCastPlaylist(playlist: List<OttVideo>) {
        // Replaces the service's cast playlist contents in place. Nothing happens when no player
        // service is available.
        getPlayerService()?.apply {
            castPlaylist.clear()
            castPlaylist.addAll(playlist)
        }
    }

    fun registerBluetoothMediaSessionHandler(handler: PlayerMediaSessionHandler) {
        getPlayerService()?.registerBluetoothMediaSessionHandler(handler)
    }

    fun unregisterBluetoothMediaSessionHandler(handler: PlayerMediaSessionHandler) {
        getPlayerService()?.unregisterBluetoothMediaSessionHandler(handler)
    }

    fun getTabBarHeight(): Int {
        val castControllerView =
            supportFragmentManager.findFragmentById(R.id.castMiniController)?.view
        // The action bar height, plus the cast mini controller's height while that controller is
        // visible. For example, 56 + 64 = 120, or 56 when it is hidden.
        return castControllerView?.takeIf { it.visibility == View.VISIBLE }?.let {
            Device.actionBarHeight + it.height
        } ?: Device.actionBarHeight
    }

    private fun fetchPurchases() {
        val purchasedTVODCount = PurchasesController.purchasedTvodsCount()
        PurchasesController.tvodItems()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {},
                onSuccess = {

                }
            )
            .addTo(compositeDisposable)
    }

    private fun setFragmentResultListeners() {
        // One listener bound to the activity's lifecycle handles every "concurrent_view" result
        // and switches on the action string in the bundle.
        supportFragmentManager.setFragmentResultListener(
            "concurrent_view",
            this
        ) { _, bundle ->
            when (bundle.getString("concurrent_action_key")) {
                "action_try_again" -> {
                    concurrentViewingDialog = null
                    onTryPlayAgainListener?.onTryPlayAgain()
                }

                "action_cancel" -> {
                    concurrentViewingDialog = null
                }

                "action_manage_devices" -> {
                    showManageDevicesDialog()
                }

                "manage_devices_cancel" -> {
                    // Shows again the same concurrent viewing dialog that the manage devices step
                    // covered.
                    concurrentViewingDialog?.apply {
                        show(supportFragmentManager, stackTag)
                    }
                }

                "manage_devices_signed_out" -> {
                    // After the other devices' tokens are revoked, playback is retried on the main
                    // thread. A failure is only logged.
                    AccessApiClient.revokeOtherDevicesToken()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeBy(
                            onError = {
                                debugLog("revokeOtherDevicesToken()", it)
                            },
                            onSuccess = {
                                onTryPlayAgainListener?.onTryPlayAgain()
                            }
                        )
                        .addTo(compositeDisposable)
                }

                "device_count" -> {
                    // -1 marks a missing count, which is passed on as null.
                    val deviceCount = bundle.getInt("device_count", -1).takeIf { it != -1 }
                    val videoId = bundle.getLong("video_id")
                    val isTrailer = bundle.getBoolean("is_trailer", false)
                    // For a trailer, the entry named by source_tag is popped inclusively before
                    // the dialog is shown.
                    if(isTrailer) {
                        bundle.getString("source_tag")?.let {
                            supportFragmentManager.popBackStack(it, POP_BACK_STACK_INCLUSIVE)
                        }
                    }
                    concurrentViewingDialog = OttDialog.newInstanceForConcurrentDialog(deviceCount, videoId, isTrailer).apply {
                        // The dialog is shown only if no fragment with its tag is attached, which
                        // prevents duplicates. The field still holds the new instance.
                        supportFragmentManager.findFragmentByTag(stackTag) ?: show(supportFragmentManager, stackTag)
                    }
                }

                else -> {}
            }
        }
    }

    /**
     * The emitted value is ignored. The dialog appears only if the stored refresh token equals
     * "invalid_token", and both of its actions lead to signOut.
     */
    private val invalidRefreshTokenObserver = Observer<String> {
        if(VHXApplication.preferences.privateOAuthToken?.refreshToken != "invalid_token") return@Observer
        showSessionEndedDialog(this::signOut, this::signOut)
    }


    override fun onSessionStarted() {
        super.onSessionStarted()
        // Starting or ending a cast session can change whether the cast mini controller is
        // visible, and getTabBarHeight depends on that. The visible tab is told to re-read the
        // height.
        visibleTabFragment?.onTabBarHeightChanged()
    }

    override fun onSessionEnded() {
        super.onSessionEnded()
        visibleTabFragment?.onTabBarHeightChanged()
    }

    companion object {
        const val CONTEXT_PARENT_TYPE_EXTRA = "context_type_extra"
        const val CONTEXT_PARENT_ID_EXTRA = "context_id_extra"

        const val LAUNCH_COLLECTION_EXTRA = "LaunchCollectionExtra"
        const val LAUNCH_VIDEO_EXTRA = "LaunchVideoExtra"
        const val LAUNCH_LIVE_EVENT_EXTRA = "LaunchLiveEventExtra"

        private const val SPLASH_SCREEN_TAG = "SPLASH_SCREEN_TAG"

        /**
         * Declared var rather than const, so other code can reassign them. SPLASH_SCREEN_DURATION
         * is read on each use and delays both the splash pop and the first browse display.
         */
        var DISMISS_SPLASH_DELAY = 400L
        var SPLASH_SCREEN_DURATION = 1500L

        private const val SHOW_PURCHASE_DIALOG_DELAY = 300L

        private const val CURRENT_TAB_TAG = "CURRENT_TAB_TAG"
        private const val VISIBLE_TAB_FRAGMENT_TAG = "VISIBLE_FRAGMENT_TAG"

        /**
         * Back presses within this many milliseconds after a navigateTo commit are ignored.
         */
        private const val BACK_DISABLED_DURATION = 500L

        /**
         * Order matches setCustomAnimations: enter, exit, pop enter, pop exit.
         */
        val DEFAULT_NAV_ANIMATIONS = intArrayOf(
            R.anim.push_up_in,
            R.anim.fade_out,
            R.anim.fade_in,
            R.anim.push_down_out
        )

    }
}
