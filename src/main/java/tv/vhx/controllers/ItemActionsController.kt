/*
 * Routes an options-sheet action through the access check and, when it is granted, to the
 * controller that carries it out. The My List toggle and download start run asynchronously and are
 * held in one CompositeDisposable, so the owner must call destroy. The companion filters the
 * actions for display: unlocked ones need Granted, and allowed ones need only not be NotAllowed.
 */
package tv.vhx.controllers

import android.content.Context
import com.valrebex.player.ott.models.video.OttVideo
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.controllers.access.AccessController
import tv.vhx.controllers.access.AccessResult
import tv.vhx.controllers.access.check
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.download.DLManager

/** Performs the actions of an item's options sheet (My List, download, share, reminder) once access allows them. */
class ItemActionsController(private val onMyListChanged: () -> Unit = {}, private val screen: () -> Screen) {

    enum class Action { MY_LIST, DOWNLOAD, SET_REMINDER, SHARE, REMOVE }

    private val disposables = CompositeDisposable()

    // A denial goes only to onAccessDenied and is dropped when that callback is null. A granted
    // REMOVE does nothing here.
    fun perform(context: Context, itemContext: ItemContext<*>, action: Action, onAccessDenied: ((AccessResult.AccessDenied) -> Unit)?) {
        when (val result = AccessController.check(itemContext, action)) {
            is AccessResult.AccessDenied -> onAccessDenied?.invoke(result)
            AccessResult.Granted -> when (action) {
                Action.MY_LIST -> MyListController(screen()).toggleWatchlist(itemContext)
                    .subscribeBy { VHXApplication.showToast(it.message); onMyListChanged() }.addTo(disposables)
                Action.SHARE -> ShareController(context).share(itemContext.item)
                Action.SET_REMINDER -> SetReminderController(context).forItem(itemContext)
                // Toggles the download: an existing record is removed, otherwise a download
                // starts. The item must be an OttVideo or the cast throws. The empty onError
                // swallows failures, including a denied access.
                Action.DOWNLOAD -> if (DLManager.getVideoDownload(itemContext.item.id) != null) DLManager.remove(itemContext.item.id)
                    else DownloadController().download(itemContext.item as OttVideo, itemContext.parent?.id).subscribeBy(onError = {}).addTo(disposables)
                Action.REMOVE -> Unit
            }
        }
    }

    // clear disposes pending work but leaves the container usable for later perform calls.
    fun destroy() = disposables.clear()

    companion object {
        fun getUnlockedActions(itemContext: ItemContext<*>): List<Action> =
            Action.values().filter { AccessController.check(itemContext, it) == AccessResult.Granted }

        fun getAllowedActions(itemContext: ItemContext<*>, isOnPreOrder: Boolean): List<Action> =
            Action.values().filter { AccessController.check(itemContext, it, isOnPreOrder) != AccessResult.AccessDenied.NotAllowed }
    }
}
