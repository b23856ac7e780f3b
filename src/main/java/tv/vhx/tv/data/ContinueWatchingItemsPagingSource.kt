/*
 * Feeds the countable paging base with numbered pages of the signed-in user's resume list from the
 * site API.
 */
package tv.vhx.tv.data

import kotlinx.coroutines.rx2.await
import tv.vhx.VHXApplication
import tv.vhx.api.response.ItemsPage
import tv.vhx.interactors.brand.BrandInteractor

/** The videos the signed-in user has started watching. */
class ContinueWatchingItemsPagingSource : CountableItemsPagingSource() {

    /**
     * Needs a stored user id, because the !! throws when none is set.
     */
    override val source: suspend (page: Int) -> ItemsPage<*> = { page ->
        BrandInteractor.siteApiClient.user(VHXApplication.preferences.userId!!).resumeApi.items(page).await()
    }
}
