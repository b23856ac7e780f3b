/*
 * Pages through the up-next videos for one video, passing the optional context to the request
 * unchanged and awaiting each page's Rx result.
 */
package tv.vhx.tv.data

import kotlinx.coroutines.rx2.await
import tv.vhx.api.response.ItemsPage
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.ui.item.UpNextContext

class UpNextItemsPagingSource(
    private val videoId: Long,
    private val upNextContext: UpNextContext?
) : CountableItemsPagingSource() {

    override val source: suspend (page: Int) -> ItemsPage<*> = { page ->
        BrandInteractor.siteApiClient
            .video(videoId)
            .upNextVideos(upNextContext, page)
            .await()
    }
}
