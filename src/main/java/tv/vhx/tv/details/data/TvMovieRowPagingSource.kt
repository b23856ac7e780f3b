/*
 * Supplies the base row source with a movie's collection items, under the extras header.
 */
package tv.vhx.tv.details.data

import kotlinx.coroutines.reactive.awaitFirst
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.response.ItemsPage
import tv.vhx.interactors.brand.BrandInteractor

/** The row of a movie's videos and extras. */
class TvMovieRowPagingSource(private val movie: Collection) :
    TvItemsRowPagingSource(movie, VHXApplication.getString(R.string.item_details_extra_header_text)) {

    /**
     * Always asks for page 1 at the base's size, and awaitFirst takes the first emission as the
     * page.
     */
    override suspend fun firstPage(pageSize: Int): ItemsPage<*> =
        BrandInteractor.siteApiClient.collection(movie.id).items(1, pageSize, true).awaitFirst()
}
