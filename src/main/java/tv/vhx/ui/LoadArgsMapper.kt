/*
 * Turns a loaded item into the options sheet's adapter, built inside a Single, so the download
 * lookup and the My List query start only when it is subscribed. The adapter's selection callback
 * passes the picked option to the dialog's own callback and then dismisses the dialog.
 */
package tv.vhx.ui

import com.valrebex.player.ott.models.Item
import io.reactivex.Single
import tv.vhx.controllers.UserController
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.download.DLManager

/** Builds the options list of [dialog] for the loaded item; a picked option goes to the dialog's callback and closes it. */
class LoadArgsMapper(
    private val itemId: Long,
    private val contextParent: ContextParent?,
    private val options: List<ItemActionsDialog.DialogAction<*>>,
    private val dialog: ItemActionsDialog
) : (Item) -> Single<ItemActionsDialog.ItemOptionsAdapter> {

    override fun invoke(item: Item): Single<ItemActionsDialog.ItemOptionsAdapter> = Single.fromCallable {
        // The download state is looked up only when Download is among the options. -1 stands for
        // no state, and it is also used when the manager has no download for this id.
        val downloadState = if (ItemActionsDialog.DialogAction.Download in options) DLManager.getVideoDownload(itemId)?.state ?: -1 else -1
        ItemActionsDialog.ItemOptionsAdapter(
            itemContext = ItemContext(item, contextParent),
            isOnMyListSingle = UserController.myListManager?.isOnMyList(item) ?: Single.just(false),
            downloadState = downloadState,
            availableOptions = options
        ) { action ->
            dialog.onOptionSelectedCallback?.invoke(action)
            // Dismissal comes after the callback. It allows state loss, so it does not throw if
            // the dialog's state has already been saved.
            dialog.dismissAllowingStateLoss()
        }
    }
}
