package tv.vhx.tv.details

import kotlinx.coroutines.rx2.await
import tv.vhx.api.Api
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.controllers.UserController
import tv.vhx.controllers.access.AccessController
import tv.vhx.controllers.access.AccessResult
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.action.CallToAction
import tv.vhx.ui.item.action.CallToActionFactory

/** The item's calls to action, and whether it is on My List (null when My List isn't allowed for it). */
suspend fun ctasAndMyListStatus(context: ItemContext<*>): Pair<List<CallToAction>, Boolean?> {
    val item = context.item
    val ctas = runCatching {
        // a collection's calls to action are the ones of its first video, of its first season for a series
        if (item is Collection) {
            val seasonId = if (item.type == CollectionType.SERIES) Api.Collections.getCollectionSeasons(item.id).await().firstOrNull()?.id else null
            CallToActionFactory(item, null, seasonId).createAll()
        } else CallToActionFactory.getAccessCtas(context, BrandInteractor.siteApiClient).await()
    }.getOrDefault(emptyList())
    val isOnMyList = UserController.myListManager
        ?.takeIf { AccessController.checkMyList(context) == AccessResult.Granted }
        ?.let { runCatching { it.isOnMyList(context.item).await() }.getOrNull() }
    return ctas to isOnMyList
}
