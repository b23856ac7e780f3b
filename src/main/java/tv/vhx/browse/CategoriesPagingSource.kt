/*
 * Loads the site's categories page by page through the API client. The featured category from the
 * first page is pushed to a shared source, and the rest become paged rows.
 */
package tv.vhx.browse

import androidx.paging.PagingSource
import androidx.paging.PagingState
import kotlinx.coroutines.rx2.await
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.collection.Collection

/** The site's categories page by page; the featured one goes to [featuredCategory] instead of the list. */
class CategoriesPagingSource(
    private val siteApiClient: VimeoOTTApiClient.SiteApiClient,
    private val featuredCategory: RefreshableFlowSource<Collection?>,
) : PagingSource<Int, Collection>() {

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, Collection> = try {
        // A null key means the first load, which starts at page 1.
        val page = params.key ?: 1
        val categoriesPage = siteApiClient.categories(page).await()
        val (featured, categories) = categoriesPage.categories.partition { it.isFeatured }
        // Only page 1 sets the featured category, and sets null when none is featured; featured
        // ones on later pages are dropped.
        if (page == 1) featuredCategory.value = featured.firstOrNull()
        // There is no previous key; the next key comes from pagination, and null ends the paging.
        LoadResult.Page(categories, null, categoriesPage.pagination.next)
    } catch (e: Exception) {
        // Any exception becomes an error result that Paging can retry.
        LoadResult.Error(e)
    }

    /**
     * A null key makes a refresh restart from page 1.
     */
    override fun getRefreshKey(state: PagingState<Int, Collection>): Int? = null
}
