/*
 * Pages through the site's categories, starting at page 1. Each category becomes a
 * CollectionItemsListRow with its own CollectionItemsSource, which starts loading at once in the
 * given scope. A card presenter is chosen by the category's thumbnail type. A next key is given
 * while the pagination reports more pages.
 */
package tv.vhx.tv.home.explore.data

import androidx.leanback.widget.HeaderItem
import androidx.paging.PagingSource
import androidx.paging.PagingState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.rx2.await
import tv.vhx.api.models.collection.getThumbnailTypeOrDefault
import tv.vhx.browse.CollectionItemsSource
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.tv.adapter.ItemsRowAdapter
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.tv.row.CollectionItemsListRow

/** Pages of the site's categories, each a row whose items load in [scope]. */
class TvBrowseCategoriesPagingSource(private val scope: CoroutineScope) : PagingSource<Int, CollectionItemsListRow>() {

    override fun getRefreshKey(state: PagingState<Int, CollectionItemsListRow>): Int? = null

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, CollectionItemsListRow> = try {
        // The first load has no key and so reads page 1.
        val page = params.key ?: 1
        val siteApiClient = BrandInteractor.siteApiClient
        val response = siteApiClient.categories(page).await()
        val rows = response.categories.mapIndexed { index, category ->
            val itemsSource = CollectionItemsSource<CardPresenter.CardItem>(
                category, siteApiClient, ItemsRowAdapter.VIEW_ALL_POSITION, scope,
                { CardPresenter.CardItem.Item(it) }, { CardPresenter.CardItem.ViewAll.Parent(it) }
            ).apply { load() }
            // The thumbnail type is chosen per category, so rows can differ in card shape.
            val presenter = CardPresenter.getInstance(CardPresenter.Config(category.getThumbnailTypeOrDefault()))
            // The last flag is true only for the first category of page 1. Page 2, index 0, for
            // example, gets false.
            CollectionItemsListRow(category, HeaderItem(category.id, category.title), ItemsRowAdapter(presenter), itemsSource, page == 1 && index == 0)
        }
        // No previous key is given; the next key is page + 1 while hasNextPage holds.
        LoadResult.Page(rows, null, if (response.pagination.hasNextPage) page + 1 else null)
    } catch (e: Exception) {
        // Any exception from the request or from building the rows ends this load as an error.
        LoadResult.Error(e)
    }
}
