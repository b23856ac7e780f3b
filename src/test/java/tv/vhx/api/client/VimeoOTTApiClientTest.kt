/*
 * Exercises the site API client against a StubOttServer. It covers category pages, collection
 * lookup, item sorting with an offline fallback to the stored page, filtered search, customer
 * permissions, My List toggling and entitlement, and a site configuration that reloads after a
 * failure. Tests stop and restart the server to simulate going offline. After each restart the URL
 * from start() is written to preferences again, so later requests reach the running server.
 */
package tv.vhx.api.client

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import stubs.server.StubOttServer
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.subscription.UserAuthentication
import tv.vhx.controllers.UserController
import tv.vhx.interactors.brand.BrandInteractor

@RunWith(RobolectricTestRunner::class)
class VimeoOTTApiClientTest {
    private val server = StubOttServer()
    private val site = VimeoOTTApiClient.site(1)

    @Before
    fun setUp() {
        VHXApplication.preferences.baseUrl = server.start().url
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun categoriesSortedCollectionItemsAndSearchWithAFilter() {
        assertEquals(listOf(100L, 101L), site.categories(1).blockingGet().categories.map { it.id })
        // Calling remoteApiClient directly with (2, 1) gives only category 101, while
        // categories(1) gave both 100 and 101.
        assertEquals(101L, site.remoteApiClient.categories(2, 1).blockingGet().categories.single().id)
        assertEquals("Featured", site.collection(100).getCached().blockingGet().title)

        val sorted = listOf("Bangkok Noodles", "Polar Night", "The Long Road")
        assertEquals(sorted, site.collection(240).items(sortBy = "alphabetical").blockingFirst().items.map { it.title })
        // Without sortBy the same alphabetical order comes back as with sortBy = "alphabetical".
        assertEquals(sorted, site.collection(240).items().blockingFirst().items.map { it.title })
        // offline, the stored page is all that is given
        server.stop()
        // toList gathers every emission; with the server down exactly one page, the stored one, is
        // emitted before the stream completes.
        assertEquals(listOf(sorted), site.collection(240).items().toList().blockingGet().map { page -> page.items.map { it.title } })
        VHXApplication.preferences.baseUrl = server.start().url

        val genre = site.searchApi.filters().blockingGet().filters.first { it.value == "genre" }
        val documentary = site.searchApi.filterOptions(genre, 1).blockingGet().options.first { it.label == "Documentary" }
        // An empty query filtered to the Documentary genre matches collections 210 and 230.
        val found = site.searchApi.collections("", mapOf(genre to setOf(documentary))).blockingGet()
        assertEquals(setOf(210L, 230L), found.items.map { it.id }.toSet())
    }

    @Test
    fun signedInCustomerIsUnsubscribedUntilEntitledAndKeepsMyList() {
        VHXApplication.preferences.privateOAuthToken = RestClient
            .authenticate(UserAuthentication("viewer@streaming.example", "demo-password", "password").toRequestBody())
            .blockingGet().toOAuthToken()
        AccessApiClient.updateUserPermissions().blockingGet()
        // Idling the main looper lets the customer value posted by the permission update reach
        // customerLiveData before it is read.
        ShadowLooper.idleMainLooper()
        assertEquals("5001", AccessApiClient.customerLiveData.value?.id)
        assertEquals("viewer@streaming.example", VHXApplication.preferences.userEmail)
        // Signed in but without any entitlement, the customer is not a subscriber.
        assertFalse(UserController.isSubscriber())

        val myList = UserController.myListManager!!
        val movie = site.collection(230).get().blockingGet()
        // toggle returns true when it adds the collection and false when it removes it; the
        // server-side list is checked after each call.
        assertTrue(myList.toggle(movie).blockingGet())
        assertEquals(listOf(230L), site.user("5001").myListApi.items().blockingGet().items.map { it.id })
        assertFalse(myList.toggle(movie).blockingGet())
        assertEquals(0, site.user("5001").myListApi.items().blockingGet().items.size)

        // Entitles user 5001 to product 10 on the stub; permissions have to be fetched again
        // before isSubscriber reflects it.
        server.control("stub/entitle?user=5001&product=10")
        AccessApiClient.updateUserPermissions().blockingGet()
        ShadowLooper.idleMainLooper()
        assertTrue(UserController.isSubscriber())
    }

    @Test
    fun aSiteConfigurationThatFailedToLoadIsFetchedAgainByTheNextCaller() {
        // The network is briefly down for the first request.
        server.stop()
        // With the server down, the access update triggers a configuration load that fails.
        runBlocking { BrandInteractor.onAccessUpdated() }
        BrandInteractor.getAppConfig().test().awaitDone(10, TimeUnit.SECONDS).assertError(Throwable::class.java)
        VHXApplication.preferences.baseUrl = server.start().url
        // A new subscriber gets one value, which shows the failed result was not kept for later
        // callers.
        BrandInteractor.getAppConfig().test().awaitDone(10, TimeUnit.SECONDS).assertNoErrors().assertValueCount(1)
    }
}
