/*
 * Pages through the past videos of one live event, passing the optional ordering as the sort and
 * awaiting each Rx request.
 */
package tv.vhx.tv.data

import kotlinx.coroutines.rx2.await
import tv.vhx.api.response.ItemsPage
import tv.vhx.interactors.brand.BrandInteractor

class PastLiveEventsPagingSource(
    private val liveEventId: Long,
    private val ordering: String?
) : CountableItemsPagingSource() {

    override val source: suspend (page: Int) -> ItemsPage<*> = { page ->
        BrandInteractor.siteApiClient
            .liveEvent(liveEventId)
            .pastVideos(page = page, sortBy = ordering)
            .await()
    }
}
