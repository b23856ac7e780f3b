/*
 * Supplies the base row source with a live event's past videos, under the past-events header.
 */
package tv.vhx.tv.details.data

import kotlinx.coroutines.rx2.await
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.response.ItemsPage
import tv.vhx.interactors.brand.BrandInteractor

/** The row of a live event's past videos. */
class TvLiveEventRowsPagingSource(private val liveEvent: LiveEvent) :
    TvItemsRowPagingSource(liveEvent, VHXApplication.getString(R.string.item_details_tabs_past_events_text)) {

    /**
     * This is always page 1, at the size the base asks for, because the base builds only one row.
     */
    override suspend fun firstPage(pageSize: Int): ItemsPage<*> =
        BrandInteractor.siteApiClient.liveEvent(liveEvent.id).pastVideos(1, pageSize = pageSize).await()
}
