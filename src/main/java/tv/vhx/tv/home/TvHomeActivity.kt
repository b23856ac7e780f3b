/*
 * Hosts the TV home screen and routes all navigation inside it. Deep-link intents arrive through
 * onCreate or onNewIntent and go through DeepLinkHelper to onDeepLink, which picks the most
 * specific id combination. prepareForDeepLink then pops the back stack on timed steps and shows a
 * loading dialog, and a fetch result runs an end action once those pops have run.
 * navigateToFragment hides every visible fragment, then adds or re-shows the destination with a
 * back stack entry. Key and motion events go to the top fragment first, and Rx subscriptions are
 * collected in compositeDisposable and cleared in onStop.
 */
package tv.vhx.tv.home

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.viewModels
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.api.analytics.bigpicture.BigPictureEvent
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.product.purchased.PurchasedProduct
import tv.vhx.api.models.video.Video
import tv.vhx.billing.BillingViewModel
import tv.vhx.collection.CollectionDetailsFragment
import tv.vhx.controllers.ExtraFileController
import tv.vhx.controllers.access.GateAction
import tv.vhx.dialog.LoadingDialog
import tv.vhx.dialog.showForcedSignOutError
import tv.vhx.extension.addToContainer
import tv.vhx.extension.debugLog
import tv.vhx.extension.getStackTag
import tv.vhx.extension.popBackStackAllowingStateLoss
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.navigation.NavigationController
import tv.vhx.navigation.NavigationTarget
import tv.vhx.tv.BaseTvActivity
import tv.vhx.tv.details.TvItemDetailsFragment
import tv.vhx.tv.home.explore.TvBrowseViewModel
import tv.vhx.tv.home.library.TvLibraryFragment
import tv.vhx.tv.home.library.TvLibraryViewModel
import tv.vhx.tv.home.search.TvSearchFragment
import tv.vhx.tv.player.TvPlaybackFragment
import tv.vhx.ui.FragmentBundleHelper
import tv.vhx.ui.access.GateFragment
import tv.vhx.ui.access.TvodGateFragment
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.product.tv.TvPurchaseProductFragment
import tv.vhx.ui.subscription.stepviews.StepFragment
import tv.vhx.util.ConnectivityHelper
import tv.vhx.util.DeepLinkHelper

class TvHomeActivity : BaseTvActivity(), NavigationController {

    companion object {
        /**
         * Resource ids passed in order as enter, exit, pop-enter and pop-exit animations to
         * setCustomAnimations in navigateToFragment.
         */
        val NAV_ANIMATIONS = intArrayOf(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in_fast, R.anim.fade_out_fast)
        /**
         * Default fade length for dismissSplashScreen; SPLASH_SCREEN_DURATION is the start delay,
         * so the splash stays fully visible for 3000 ms and then fades over 400 ms.
         */
        var SPLASH_ANIM_DELAY = 400L
        var SPLASH_SCREEN_DURATION = 3000L
        var CLOSE_DETAILS_DELAY = 500L
    }

    override val layoutContentId: Int
        get() = R.layout.activity_tv_main

    private var loadingDialog: LoadingDialog? = null

    /**
     * With no constructor call this names a Kotlin object, so every instance of this activity
     * shares the same billing model.
     */
    private val billingViewModel = BillingViewModel

    /**
     * Bound to the main looper so the delayed back stack pops and end actions from
     * clearNavigationStack run on the UI thread.
     */
    private val popBackStackHandler = Handler(Looper.getMainLooper())

    /**
     * Null whenever the content fragment is not a TvHomeFragment, so callers use safe calls.
     */
    private val homeFragment: TvHomeFragment?
        get() = getContentFragment() as? TvHomeFragment

    /**
     * Emptied with clear() rather than dispose() in onStop, so the same container still accepts
     * subscriptions after the next onStart.
     */
    private var compositeDisposable = CompositeDisposable()

    override fun onStart() {
        super.onStart()
        // Runs on every start, but the splash view is removed after its first fade, so later calls
        // find no view and do nothing.
        dismissSplashScreen()
    }

    override fun instantiateContentFragment(): Fragment {
        return TvHomeFragment()
    }

    private fun clearNavigationStack(endAction: () -> Unit = navigationStackEndAction) {
        val backstackCount = supportFragmentManager.backStackEntryCount
        // Builds one 250 ms delay for each playback or collection-details fragment in reverse
        // order; other fragments add nothing.
        val delays = supportFragmentManager.fragments.filter { it is TvPlaybackFragment || it is CollectionDetailsFragment }
            .reversed()
            .map {
                if (it is TvPlaybackFragment || it is CollectionDetailsFragment) {
                    250L
                } else {
                    0L
                }
            }

        // Each pop is posted relative to now, not to the previous pop. Example: three back stack
        // entries with a collection and a playback fragment give delays [250, 250], so pops run at
        // 0, 0 and 250 ms and the end action runs at 500 ms.
        for (i in 0 until backstackCount) {
            // The first pop is always immediate, and indexes past the delay list fall back to 0.
            val delay = if (i == 0) {
                0L
            } else {
                if (i in 0..delays.lastIndex) {
                    delays[i]
                } else {
                    0L
                }
            }
            popBackStackHandler.postDelayed({ supportFragmentManager.popBackStackAllowingStateLoss() }, delay)
        }

        // The sum is at least as large as any single delay, so endAction runs only after every
        // posted pop has had its turn.
        popBackStackHandler.postDelayed(endAction, delays.sum())
    }

    private fun findSubscriptionFragment(): GateFragment? {
        // Skips a gate that is already being removed, so the gate is not popped a second time.
        return supportFragmentManager.fragments.filterIsInstance<GateFragment>().firstOrNull { !it.isRemoving }
    }

    /**
     * Order matters: the gate is popped and the stack cleared before the loading dialog appears,
     * and the dialog exists before the fetch starts, so the fetch callbacks can dismiss it.
     */
    private fun prepareForDeepLink(
        deepLinkAction: () -> Unit
    ) {
        VHXApplication.preferences.isBrowsingEnabled = true
        findSubscriptionFragment()?.let {
            if (it.isAdded) {
                // This pop runs at once, before the timed pops that clearNavigationStack posts.
                supportFragmentManager.popBackStackAllowingStateLoss()
            }
        }
        clearNavigationStack()
        showLoadingDialog()
        deepLinkAction.invoke()
    }

    private fun onDeepLink(
        collectionId: Long?,
        videoId: Long?,
        liveEventId: Long?,
        contextParent: ContextParent? = null
    ): Boolean {
        // Priority runs collection plus video, then collection, then video, then live event.
        // Example: collectionId 5 and liveEventId 9 with no videoId opens only the collection.
        // Returns false when every id is null.
        if (collectionId != null && videoId != null) {
            prepareForDeepLink(deepLinkAction = { fetchAndOpenCollectionAndVideo(collectionId, videoId, contextParent) })
            return true
        } else if (collectionId != null) {
            prepareForDeepLink(deepLinkAction = { fetchAndOpenCollection(collectionId, contextParent) })
            return true
        } else if (videoId != null) {
            prepareForDeepLink(deepLinkAction = { fetchAndOpenVideo(videoId, contextParent) })
            return true
        } else if (liveEventId != null) {
            prepareForDeepLink(deepLinkAction = { fetchAndOpenLiveEvent(liveEventId) })
            return true
        }

        return false
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
        // Stores the new intent so later getIntent calls return the deep link just handled, not
        // the launch intent.
        setIntent(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Passing null instead of savedInstanceState stops the framework from restoring saved
        // fragments, so the home fragment is always rebuilt fresh.
        super.onCreate(null)
        if (VHXApplication.preferences.firstTimeLaunchingApp()) {
            AnalyticsClient.sendEvent(PlatformEventType.INSTALL)
        }

        // The deep link is handled before the browse and library models start refreshing.
        handleIntent(intent)

        // The viewModels delegate scopes the model to this activity, so refreshing here starts
        // loading before the fragments that use it are shown.
        val tvBrowseViewModel: TvBrowseViewModel by viewModels()
        tvBrowseViewModel.refresh()

        val tvLibraryViewModel: TvLibraryViewModel by viewModels()
        tvLibraryViewModel.refresh()
    }

    private fun handleIntent(intent: Intent) {
        // The Boolean from onDeepLink becomes the callback's result, telling DeepLinkHelper
        // whether any id was acted on.
        DeepLinkHelper.handleIntent(intent, null) { collectionId: Long?, videoId: Long?, liveEventId: Long?, contextParent: ContextParent? ->
            onDeepLink(
                collectionId,
                videoId,
                liveEventId,
                contextParent
            )
        }
    }

    private fun dismissLoadingDialog() {
        loadingDialog?.dismiss()
        // Clearing the reference lets the next showLoadingDialog create a new dialog.
        loadingDialog = null
    }

    private fun fetchAndOpenVideo(videoId: Long, contextParent: ContextParent?) {
        BrandInteractor.siteApiClient
            .video(videoId)
            .get()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ video: Video ->
                dismissLoadingDialog()
                // The stack is cleared a second time, now with the video end action;
                // prepareForDeepLink's first clear used the default end action. Only the id and
                // contextParent reach the end action.
                clearNavigationStack(fetchVideoEndAction(this, videoId, contextParent))
            }, { error ->
                dismissLoadingDialog()
                // On failure the dialog is closed and the error is only logged, so the user is
                // left on the screen the first clear produced.
                debugLog("API Error: ${error.message}")
            }).addToContainer(compositeDisposable)
    }

    private fun fetchAndOpenLiveEvent(liveEventId: Long) {
        // REMOTE priority is requested for live events, unlike the other fetches here.
        BrandInteractor.siteApiClient.liveEvent(liveEventId)
            .get(VimeoOTTApiClient.FetchPriorityStrategy.REMOTE)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ liveEvent: LiveEvent? ->
                dismissLoadingDialog()
                // Nothing opens when the event is null or has no latest video; the dialog is still
                // dismissed.
                liveEvent?.latestVideo?.let {
                    clearNavigationStack(liveEventEndAction(this, it))
                }
            }, { error ->
                dismissLoadingDialog()
                debugLog("API Error: ${error.message}")
            }).addToContainer(compositeDisposable)
    }

    private fun fetchAndOpenCollection(collectionId: Long, contextParent: ContextParent?) {
        BrandInteractor.siteApiClient
            .collection(collectionId)
            .get()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ collection: Collection ->
                dismissLoadingDialog()
                clearNavigationStack(fetchCollectionEndAction(this, contextParent, collectionId))
            }, { error ->
                dismissLoadingDialog()
                debugLog("API Error: ${error.message}")
            }).addToContainer(compositeDisposable)
    }

    private fun fetchAndOpenCollectionAndVideo(collectionId: Long, videoId: Long, contextParent: ContextParent?) {
        // Only the collection is fetched; videoId goes unchecked to the end action.
        BrandInteractor.siteApiClient
            .collection(collectionId)
            .get()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ collection: Collection ->
                dismissLoadingDialog()
                clearNavigationStack(collectionVideoEndAction(this, collectionId, videoId, contextParent))
            }, { error ->
                dismissLoadingDialog()
                debugLog("API Error: ${error.message}")
            }).addToContainer(compositeDisposable)
    }

    private fun showLoadingDialog() {
        // Prevents a second dialog when a deep link arrives while one is already showing.
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog.show(this)
        }
    }

    /**
     * Handles auto focus on the last visible fragment.
     */
    override fun onResumeFragments() {
        super.onResumeFragments()

        // Takes the last visible fragment. If nothing inside it holds focus, focus is cleared
        // everywhere else and requested on its root view, so the D-pad does not stay on a hidden
        // screen.
        supportFragmentManager.fragments.lastOrNull { !it.isHidden }?.let { fragment ->
            if (fragment.view?.findFocus() == null) {
                supportFragmentManager.fragments
                    .filter { it != fragment }
                    .forEach {
                        it.view?.findFocus()?.clearFocus()
                    }
                fragment.view?.requestFocus()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        billingViewModel.onResume(this)

        // Observers are removed before observing again, so repeated resumes never stack duplicate
        // sign-out handlers.
        RestClient.invalidRefreshTokenLiveData.removeObservers(this)
        RestClient.invalidRefreshTokenLiveData.observe(this) {
            // Acts only when the stored refresh token equals "invalid_token"; any other emission
            // is ignored.
            if (VHXApplication.preferences.privateOAuthToken?.refreshToken != "invalid_token") return@observe
            showForcedSignOutError(this@TvHomeActivity, forcedSignOutAction(this@TvHomeActivity))
        }

        // Refreshes permissions on every resume through a three-step chain whose result and error
        // are both ignored; onStop clears it if it is still running.
        AccessApiClient
            .updateUserPermissions()
            .flatMap(permissionsStep2)
            .flatMap(permissionsStep3)
            .subscribe { _, _ -> }
            .addTo(compositeDisposable)

        // Sent on each resume and paired with AppClosed in onPause, so one visit can log several
        // open and close pairs.
        AnalyticsClient.sendEvent(BigPictureEvent.AppOpened(null))
    }

    override fun onPause() {
        super.onPause()

        AnalyticsClient.sendEvent(BigPictureEvent.AppClosed)
    }

    override fun onStop() {
        super.onStop()
        compositeDisposable.clear()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        billingViewModel.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // last() throws when the manager holds no fragments, so this relies on the content
        // fragment being present.
        val lastFragment = supportFragmentManager.fragments.last()
        // While the home fragment hides its headers, back opens the headers instead of leaving the
        // screen.
        if (lastFragment is TvHomeFragment && !lastFragment.isShowingHeaders) {
            lastFragment.startHeadersTransition(true)
        } else {
            // The library tab gets onReturn before the normal back handling runs.
            homeFragment?.childFragmentManager?.fragments?.last()?.let {
                if (it is TvLibraryFragment) {
                    it.onReturn()
                }
            }

            super.onBackPressed()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val fragment = topFragment()
        if (fragment is TvSearchFragment) {
            // Search and purchase screens see the key first; the activity handles it only when
            // they return false.
            return fragment.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event)
        } else if (fragment is TvPurchaseProductFragment) {
            return fragment.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event)
        }

        return super.onKeyDown(keyCode, event)
    }

    override fun onGenericMotionEvent(event: MotionEvent?): Boolean {
        // Motion events reach only a visible playback fragment; otherwise the event is reported as
        // unhandled without calling super.
        val playbackFragment =
            supportFragmentManager.fragments.lastOrNull { it is TvPlaybackFragment && !it.isHidden } as? TvPlaybackFragment
        if (playbackFragment != null) {
            return playbackFragment.onGenericMotionEvent(event)
        }

        return false
    }

    /**
     * Make the top most fragment handle the key event first (unless its hidden).
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        // The last visible fragment that implements KeyEventDispatcher can consume the event
        // before normal view dispatch.
        supportFragmentManager.fragments.lastOrNull { it is KeyEventDispatcher && !it.isHidden }?.let {
            if ((it as KeyEventDispatcher).dispatch(event)) {
                return true
            }
        }

        return super.dispatchKeyEvent(event)
    }

    private fun topFragment(): Fragment? {
        // Looks only one level down: a child of the last fragment wins, but grandchildren are not
        // checked.
        var topFragment = supportFragmentManager.fragments.lastOrNull() ?: return null
        topFragment.childFragmentManager.fragments.lastOrNull()?.let {
            topFragment = it
        }
        return topFragment
    }

    private fun dismissSplashScreen(duration: Long = SPLASH_ANIM_DELAY) {
        val splashScreen = findViewById<View?>(R.id.splashscreen)
        // The visibility check and the view removal in the end action keep the fade from running
        // more than once.
        if (splashScreen != null && splashScreen.visibility == View.VISIBLE) {
            splashScreen.animate()
                .alpha(0f)
                .setDuration(duration)
                .setStartDelay(SPLASH_SCREEN_DURATION)
                .withEndAction {
                    (splashScreen.parent as? ViewGroup)?.removeView(splashScreen)
                }
        }
    }

    // - Navigation Controller: - //

    override fun navigateToAsyncIntent(asyncIntent: Single<Intent>) {
        // Opening the intent happens inside map, so a launch failure reaches onErrorResumeNext
        // together with errors from producing the intent.
        asyncIntent.map { intent ->
            startActivity(intent)
        }.onErrorResumeNext { error ->
            when (error) {
                is ExtraFileController.ExtraFileAccessDeniedException -> {
                    // A denied extra file becomes a gate target that is then navigated to, instead
                    // of showing an error.
                    GateAction.Factory(BrandInteractor.siteApiClient).from(error.accessDenied)
                        .map { target ->
                            accessDeniedTarget(error, target)
                        }
                        .map { nav ->
                            accessDeniedNavigate(nav)
                        }
                }

                is ActivityNotFoundException -> {
                    VHXApplication.showToast(R.string.general_actions_download_not_supported_error)
                    Single.just(Unit)
                }

                else -> {
                    // Errors are logged only with network access; offline the user gets a
                    // connection toast instead.
                    if (ConnectivityHelper.hasNetworkAccess) {
                        AnalyticsClient.logException(error)
                    } else {
                        VHXApplication.showToast(R.string.general_errors_generic_check_connection_error)
                    }

                    Single.just(Unit)
                }
            }
        }.subscribe().addTo(compositeDisposable)
    }

    private fun getFragmentTag(fragment: Fragment): String {
        // TVOD gates and unknown fragments get per-instance tags, so copies can stack. Other gates
        // and steps share their stack tag, so a later one with that tag finds and re-shows the
        // existing fragment.
        return when (fragment) {
            is TvodGateFragment -> "${fragment.getStackTag()}_${fragment.hashCode()}"
            is GateFragment -> fragment.getStackTag()
            is StepFragment -> fragment.getStackTag()
            else -> "${fragment.javaClass.name}_${fragment.hashCode()}"
        }
    }

    private fun isProductDetailsFragment(fragment: Fragment): Boolean {
        if (fragment is TvItemDetailsFragment) {
            fragment.arguments?.let {
                // True only for a TvItemDetailsFragment whose arguments, under that key, hold an
                // OTTProduct or PurchasedProduct as judged by FragmentBundleHelper.
                return with(FragmentBundleHelper) { it.isItemType(
                    "TvItemDetailsFragment.Item",
                    OTTProduct::class,
                    PurchasedProduct::class
                ) }
            }
        }

        return false
    }

    override fun navigateToFragment(
        destination: Fragment,
        fragmentTag: String?,
        overrideAnimations: IntArray?
    ) {
        // TvodGateFragment is a GateFragment but is sent to the main container with ordinary
        // screens.
        val isSubscriptionStep = destination is GateFragment && destination !is TvodGateFragment

        val containerId = if (isSubscriptionStep) {
            R.id.gate_container
        } else {
            R.id.container
        }

        val tag = fragmentTag ?: getFragmentTag(destination)

        // No transaction is started once the activity is finishing.
        if (isFinishing) {
            return
        }

        val transaction = supportFragmentManager.beginTransaction()
        transaction.setCustomAnimations(NAV_ANIMATIONS[0], NAV_ANIMATIONS[1], NAV_ANIMATIONS[2], NAV_ANIMATIONS[3])

        // Hide every visible fragment before showing the destination.
        supportFragmentManager.fragments
            .filter { !it.isHidden }
            .forEach { fragment ->
                transaction.hide(fragment)
            }

        // An existing fragment with the same tag is re-shown rather than added again; the loop
        // above may just have hidden it.
        supportFragmentManager.findFragmentByTag(tag)?.let { foundFragment ->
            transaction.show(foundFragment) ?: transaction.add(containerId, destination, tag)
        } ?: run {
            transaction.add(containerId, destination, tag)
        }

        // Every navigation gets a back stack entry named by its tag, so back reverses both the
        // hides and the show.
        transaction.addToBackStack(tag)
        transaction.setReorderingAllowed(true)
        transaction.commit()
    }

    override fun showDialog(dialog: DialogFragment) {
        // The class name is the tag, so dialogs of the same class share one tag.
        dialog.show(supportFragmentManager, dialog.javaClass.name)
    }

    // - Tab Navigator: - //

    fun navigateToTab(tabId: Long): Boolean {
        // Returns false when there is no home fragment or setSelectedTab reports -1.
        val result = homeFragment?.setSelectedTab(tabId) ?: -1
        return result != -1
    }
}
