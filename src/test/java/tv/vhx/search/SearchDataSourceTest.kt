/*
 * Queries the stub's search through the app's paging data source, first filtered by the
 * Documentary genre and then narrowed by a query. It also checks recent searches. Each ids call
 * makes a new source from the factory, so it reflects the filters and query set just before it.
 * Recents are read both directly and through the search view model's first state.
 */
package tv.vhx.search

import androidx.paging.PagingSource
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.StubOttServer
import tv.vhx.VHXApplication
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.lists.Listable

@RunWith(RobolectricTestRunner::class)
class SearchDataSourceTest {
    private val server = StubOttServer()

    @Before
    fun setUp() {
        VHXApplication.preferences.baseUrl = server.start().url
    }

    @After
    fun tearDown() = server.stop()

    private fun SearchDataSource.Factory.ids() = runBlocking {
        // Loads one page of up to 50 results and compares the ids as a set, so their order does
        // not matter. The cast assumes every entry is an item.
        create().load(PagingSource.LoadParams.Refresh(null, 50, false)) as PagingSource.LoadResult.Page
    }.data.map { (it as Listable.Item).item.id }.toSet()

    @Test
    fun queryAndFilterGiveTheFilteredResultsAndTheQueryIsKeptInRecents() {
        val searchApi = BrandInteractor.siteApiClient.searchApi
        val genre = searchApi.filters().blockingGet().filters.first { it.value == "genre" }
        val documentary = searchApi.filterOptions(genre, 1).blockingGet().options.first { it.label == "Documentary" }
        val collections = SearchDataSource.Factory(false)

        collections.updateSearchFilters(mapOf(genre to setOf(documentary)))
        assertEquals(setOf(210L, 230L), collections.ids())
        collections.updateQuery("road")
        assertEquals(setOf(230L), collections.ids())
        assertEquals(1, collections.lastSourceCount())

        // Adding kitchen a second time leaves one kitchen entry, so the list reads kitchen, road.
        RecentSearch.addRecentSearch("kitchen")
        RecentSearch.addRecentSearch("road")
        RecentSearch.addRecentSearch("kitchen")
        assertEquals(listOf("kitchen", "road"), RecentSearch.getRecentSearches())
        // The view model's first state already offers the recents as suggestions and shows them.
        val state = runBlocking { SearchViewModel().searchScreenState.first() }
        assertEquals(listOf("kitchen", "road"), state.searchSuggestions)
        assertTrue(state.showSuggestions)
        RecentSearch.deleteRecentSearch("kitchen")
        assertEquals(listOf("road"), RecentSearch.getRecentSearches())
    }
}
