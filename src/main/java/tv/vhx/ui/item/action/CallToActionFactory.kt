package tv.vhx.ui.item.action

import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.LiveStatus
import com.valrebex.player.ott.models.video.OttVideo
import io.reactivex.Single
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.Customer
import tv.vhx.api.models.product.ProductType
import tv.vhx.api.models.product.type
import tv.vhx.billing.BillingViewModel
import tv.vhx.controllers.access.AccessController
import tv.vhx.controllers.access.AccessResult
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.ui.access.ProductAccessInfo
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.belongsToFreeProduct
import tv.vhx.ui.item.sortedPurchaseOptions

/** Builds the calls to action of an item from the user's access to it. */
class CallToActionFactory(private val item: Item, user: Customer?, private val selectedSeasonId: Long?) {

    /** The call to action of a collection: the first of [createAll]. */
    fun create(): CallToAction? = createAll().firstOrNull()

    /** The calls to action of a collection: the ones of its first video, of the selected season for a series. */
    fun createAll(): List<CallToAction> {
        val collectionId = selectedSeasonId ?: item.id
        val video = BrandInteractor.siteApiClient.collection(collectionId).items(pageSize = 1).blockingLast().items.firstOrNull() as? OttVideo
            ?: return emptyList()
        val parent = ContextParent.from(item)?.let { if (selectedSeasonId == null) it else ContextParent.Collection.Season(selectedSeasonId, null, it) }
        return getAccessCtas(ItemContext(video, parent), BrandInteractor.siteApiClient).blockingGet()
    }

    data class Config(val selectedSeasonId: Long)

    companion object {

        /** Watch (live, or resume where a play state left it) when the video is unlocked; otherwise sign in, subscribe or buy, as its products allow; a scheduled live video adds a reminder. */
        fun getAccessCtas(itemContext: ItemContext<*>, siteApiClient: VimeoOTTApiClient.SiteApiClient): Single<List<CallToAction>> {
            val video = itemContext.item as? OttVideo ?: return Single.just(emptyList())
            return when {
                AccessController.canWatch(itemContext) -> ItemContext(video, itemContext.parent).let { watched ->
                    if (video.isLiveVideo && video.liveStatus == LiveStatus.STARTED) Single.just(listOf<CallToAction>(CallToAction.WatchLive(watched)))
                    // a video watched partway, and not to its end, resumes
                    else siteApiClient.video(video.id).playState().map { it.timeCodeInSeconds > 0 && !it.completed }.onErrorReturnItem(false)
                        .map { resume -> listOf(if (resume) CallToAction.ResumeWatching(watched) else CallToAction.StartWatching(watched)) }
                }
                !VHXApplication.preferences.isLoggedIn && itemContext.belongsToFreeProduct -> Single.just(listOf(CallToAction.Authenticate()))
                else -> siteApiClient.products(itemContext.sortedPurchaseOptions).flatMap { page ->
                    val (tvods, subscriptions) = page.items.partition { it.type == ProductType.TVOD }
                    val tvod = tvods.firstOrNull()
                    // the store's buy and rent options of the product, which its purchase screen offers
                    BillingViewModel.products(listOfNotNull(tvod?.skus?.googlePurchase, tvod?.skus?.googleRental)).map { inApps ->
                        listOfNotNull(
                            CallToAction.Subscribe().takeIf { subscriptions.isNotEmpty() },
                            tvod?.let { product ->
                                CallToAction.Purchase(itemContext, ProductAccessInfo(product,
                                    buyInApp = inApps.firstOrNull { it.sku == product.skus?.googlePurchase },
                                    rentInApp = inApps.firstOrNull { it.sku == product.skus?.googleRental }))
                            }
                        )
                    }
                }
            }.map { ctas -> ctas + listOfNotNull(CallToAction.SetReminder(itemContext).takeIf { AccessController.checkReminder(itemContext) == AccessResult.Granted }) }
        }
    }
}
