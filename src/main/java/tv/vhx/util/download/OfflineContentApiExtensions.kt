package tv.vhx.util.download

import kotlinx.coroutines.rx2.await
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.ui.item.ContextParent

val offlineContentApi = VimeoOTTApiClient.offlineContentApi

/** The canonical collection of a stored offline video, as the parent of its context. */
suspend fun VimeoOTTApiClient.OfflineContentApi.getContextParent(videoId: Long): ContextParent? {
    val collectionId = get(videoId).await().canonicalCollectionId.takeIf { it > 0 } ?: return null
    return ContextParent.from(BrandInteractor.siteApiClient.collection(collectionId).get().await())
}
