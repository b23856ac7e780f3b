package tv.vhx.api.client.remote

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.StubOttServer
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.subscription.UserAuthentication
import tv.vhx.search.SearchFilter
import tv.vhx.search.SearchFilterOption

@RunWith(RobolectricTestRunner::class)
class VimeoOTTRemoteApiClientTest {
    private val server = StubOttServer()
    private val site = VimeoOTTRemoteApiClient.SiteRemoteAPIClient("1")

    @Before
    fun setUp() {
        VHXApplication.preferences.baseUrl = server.start().url
        VHXApplication.preferences.privateOAuthToken = RestClient
            .authenticate(UserAuthentication("viewer@streaming.example", "demo-password", "password").toRequestBody())
            .blockingGet().toOAuthToken()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun catalogPagesSortingAndSearchWithAFilter() {
        val first = site.categories(1, 1).blockingGet()
        assertEquals(listOf(100L, 2), listOf(first.categories.single().id, first.pagination.next?.toLong()))
        assertEquals(101L, site.categories(2, 1).blockingGet().categories.single().id)

        val playlist = site.collection(240).blockingGet()
        val titles = site.collectionApi(playlist).items(1, null, "alphabetical").blockingGet().items.map { it.title }
        assertEquals(listOf("Bangkok Noodles", "Polar Night", "The Long Road"), titles)

        val genre = site.searchFilters().blockingGet().filters.first { it.value == "genre" }
        val documentary = site.searchFilterOptions(genre, 1).blockingGet().options.first { it.label == "Documentary" }
        val found = site.searchForCollections("", mapOf(genre to setOf(documentary)), pageSize = null).blockingGet()
        assertEquals(setOf(210L, 230L), found.items.map { it.id }.toSet())
    }

    @Test
    fun myListAddListRemove() {
        val user = site.userApi("5001")
        user.addToWatchList(hashMapOf("item_id" to "230", "entity_type" to "collection")).blockingAwait()
        assertEquals(listOf(230L), user.getWatchlist().blockingGet().items.map { it.id })
        assertEquals(true, user.isAddedToWatchlist(230, "collection").blockingGet())

        user.removeFromWatchList(hashMapOf("item_id" to "230")).blockingAwait()
        assertEquals(emptyList<Collection>(), user.getWatchlist().blockingGet().items)
    }
}
