/*
 * Pages through the search API's videos for one metadata key and value pair. The pair is wrapped
 * in a searchable metadata object, and each page's Rx request is awaited.
 */
package tv.vhx.tv.data

import com.valrebex.player.ott.models.video.metadata.SearchableMetadataImpl
import kotlinx.coroutines.rx2.await
import tv.vhx.api.response.ItemsPage
import tv.vhx.interactors.brand.BrandInteractor

class MetadataSearchVideosPagingSource(
    private val queryKey: String,
    private val queryValue: String
) : CountableItemsPagingSource() {

    override val source: suspend (page: Int) -> ItemsPage<*> = { page ->
        BrandInteractor.siteApiClient
            .searchApi
            .videos(SearchableMetadataImpl(queryKey, queryValue), page = page)
            .await()
    }
}
