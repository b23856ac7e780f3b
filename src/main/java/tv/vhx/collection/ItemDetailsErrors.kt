/*
 * A failed load shows the could-not-load dialog, whose action leaves the screen. A denied extra
 * file is turned into a gate action, and the home activity navigates to that action's target.
 */
package tv.vhx.collection

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.rx2.await
import kotlinx.coroutines.withContext
import tv.vhx.BaseFragment
import tv.vhx.api.analytics.Screen
import tv.vhx.controllers.ExtraFileController
import tv.vhx.controllers.access.GateAction
import tv.vhx.dialog.showCouldNotLoadContentError
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.routing.GateActionRouter

// How the item details screens answer a failed load and a denied extra file.

internal fun showErrorMessageDialog(error: Exception, fragment: BaseFragment) {
    // The dialog's action presses back on the hosting activity, if the fragment still has one.
    fragment.showCouldNotLoadContentError { fragment.activity?.onBackPressed() }
}

internal suspend fun handleExtraFileAccessDenied(e: ExtraFileController.ExtraFileAccessDeniedException, fragment: BaseFragment) {
    // Any failure while building the gate action, or a null result, ends here without navigating.
    val gateAction = runCatching { GateAction.Factory(BrandInteractor.siteApiClient).from(e.accessDenied).await() }.getOrNull() ?: return
    // Navigation switches to the main thread, since this suspend function may be called from a
    // background dispatcher.
    withContext(Dispatchers.Main) {
        fragment.getHomeActivity()?.navigateTo(GateActionRouter(Screen.COLLECTION_DETAIL).getTargetFor(gateAction))
    }
}
