package tv.vhx.controllers.access

import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.LiveStatus
import com.valrebex.player.ott.models.video.OttVideo
import io.reactivex.Single
import tv.vhx.VHXApplication
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.ExtraFile
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.item.extractRealItem
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.product.purchased.PurchasedProduct
import tv.vhx.api.models.video.isLiveEventLatest
import tv.vhx.controllers.ItemActionsController
import tv.vhx.controllers.UserController
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.belongsToFreeProduct
import tv.vhx.ui.item.isAvailableInUnlockedProduct
import tv.vhx.util.Branded

object AccessController {

    /**
     * Returns a list of product ids that this User have purchased.
     */
    private fun getUnlockedProductIds(): List<Long> {
        return AccessApiClient.unlockedProductIdsLiveData.value ?: emptyList()
    }

    /**
     * Returns true if this User have purchased the given product.
     *
     * @return true if this User have purchased the given product.
     */
    fun isProductUnlocked(productId: Long): Boolean {
        return getUnlockedProductIds().contains(productId)
    }

    /**
     * Returns true if the given item is free.
     * Possible values: [OttVideo] and [LiveEvent].
     *
     * @return true if the given item is free.
     */
    private fun isFree(item: Item): Boolean {
        return when (item) {
            is OttVideo -> item.isFree
            is LiveEvent -> item.isFree
            else -> false
        }
    }

    /**
     * @return a [Boolean] if the User can currently watch / stream this item
     */
    fun canWatch(itemContext: ItemContext<*>): Boolean {
        return (itemContext.item is Collection || isFree(itemContext.item) || itemContext.isAvailableInUnlockedProduct)
    }

    /**
     * @return an [AccessResult] for watching the item
     */
    fun checkWatch(itemContext: ItemContext<*>): AccessResult {
        return if (canWatch(itemContext)) {
            AccessResult.Granted
        } else {
            AccessResult.AccessDenied.RequiresPurchase(itemContext)
        }
    }

    /**
     * @return a [Boolean] if the User can currently comment on this item
     */
    fun canComment(itemContext: ItemContext<*>): Boolean {
        return VHXApplication.preferences.isLoggedIn && canWatch(itemContext)
    }

    /**
     * @return an [AccessResult] for commenting on the item
     */
    fun checkComment(itemContext: ItemContext<*>): AccessResult {
        return if (canComment(itemContext)) {
            AccessResult.Granted
        } else if (!VHXApplication.preferences.isLoggedIn && itemContext.belongsToFreeProduct) {
            AccessResult.AccessDenied.RequiresRegistration
        } else {
            AccessResult.AccessDenied.RequiresPurchase(itemContext)
        }
    }

    /**
     * @return an [AccessResult] for adding the current item to the User's MyList
     */
    fun checkMyList(itemContext: ItemContext<*>): AccessResult {
        val item = itemContext.item.extractRealItem()

        return if (item is OttVideo) {
            if (item.isLiveEventLatest()) {
                AccessResult.AccessDenied.NotAllowed
            } else if (itemContext.parent is ContextParent.Collection || isAvailableInSubscriptions(item) || item.isFree) {
                if (!VHXApplication.preferences.isLoggedIn) {
                    AccessResult.AccessDenied.RequiresRegistration
                } else {
                    AccessResult.Granted
                }
            } else {
                AccessResult.AccessDenied.NotAllowed
            }
        } else if (item is Collection || item is LiveEvent) {
            if (!VHXApplication.preferences.isLoggedIn) {
                AccessResult.AccessDenied.RequiresRegistration
            } else {
                AccessResult.Granted
            }
        } else {
            AccessResult.AccessDenied.NotAllowed
        }
    }

    /**
     * @return an [AccessResult] for downloading the item
     */
    fun checkDownload(itemContext: ItemContext<*>, isOnlyOnPreOrder: Boolean? = null): AccessResult {
        val item = itemContext.item

        return when {
            isOnlyOnPreOrder == true -> AccessResult.AccessDenied.NotAllowed
            item is ExtraFile -> {
                if (itemContext.isAvailableInUnlockedProduct) {
                    AccessResult.Granted
                } else {
                    AccessResult.AccessDenied.RequiresPurchase(itemContext)
                }
            }
            item is OttVideo && !item.isLiveVideo -> {
                if ((item.isFree && UserController.isSubscriber()) || itemContext.isAvailableInUnlockedProduct) {
                    AccessResult.Granted
                } else {
                    AccessResult.AccessDenied.RequiresPurchase(itemContext)
                }
            }
            else -> AccessResult.AccessDenied.NotAllowed
        }
    }

    /**
     * @return an [AccessResult] for sharing the item
     */
    fun checkShare(itemContext: ItemContext<*>): AccessResult {
        return if (Branded.madeForKids) {
            AccessResult.AccessDenied.NotAllowed
        } else {
            AccessResult.Granted
        }
    }

    /**
     * @return an [AccessResult] for setting a reminder for the item
     */
    fun checkReminder(itemContext: ItemContext<*>): AccessResult {
        val item = itemContext.item
        return if (item is OttVideo && item.isLiveVideo && item.liveStatus in listOf(LiveStatus.PENDING, LiveStatus.PREVIEW) && item.scheduledAt != null) {
            AccessResult.Granted
        } else {
            AccessResult.AccessDenied.NotAllowed
        }
    }

    /**
     * @return an [AccessResult] for removing the purchase for the item
     */
    fun checkRemove(itemContext: ItemContext<*>): AccessResult {
        val item = itemContext.item
        return if (item is PurchasedProduct && item.isPurchaseExpired()) {
            AccessResult.Granted
        } else {
            AccessResult.AccessDenied.NotAllowed
        }
    }

    private fun isAvailableInSubscriptions(video: OttVideo): Boolean {
        val products = video.productIds ?: emptyList()

        val subscriptions = Branded.subscriptions.keys
        return if (subscriptions.any { products.contains(it) }) {
            true
        } else products.contains(Branded.freeSubscriptionId) || products.contains(Branded.productId)
    }
}

/**
 * Performs a check for the provided [itemContext] and [action].
 *
 * @param itemContext The [ItemContext] owning the action to check.
 * @param action The [ItemActionsController.Action] the action to check.
 * @param isOnlyOnPreOrder Whether the item is only available on pre-order, used for downloads.
 * @return an [AccessResult] for the provided data.
 */
fun AccessController.check(itemContext: ItemContext<*>, action: ItemActionsController.Action, isOnlyOnPreOrder: Boolean? = null): AccessResult {
    return when (action) {
        ItemActionsController.Action.MY_LIST -> checkMyList(itemContext)
        ItemActionsController.Action.DOWNLOAD -> checkDownload(itemContext, isOnlyOnPreOrder)
        ItemActionsController.Action.SET_REMINDER -> checkReminder(itemContext)
        ItemActionsController.Action.SHARE -> checkShare(itemContext)
        ItemActionsController.Action.REMOVE -> checkRemove(itemContext)
    }
}

/**
 * Asynchronously updates the user permissions and then performs a check
 * for the provided [itemContext] and [action].
 *
 * @param itemContext The [ItemContext] owning the action to check.
 * @param action The [ItemActionsController.Action] the action to check.
 * @return a [Single] that emits an [AccessResult] for the provided data.
 */
fun AccessController.checkAsync(
    itemContext: ItemContext<*>,
    action: ItemActionsController.Action
): Single<AccessResult> {
    return AccessApiClient.updateUserPermissions()
        .map {
            check(
                itemContext,
                action
            )
        }
}
