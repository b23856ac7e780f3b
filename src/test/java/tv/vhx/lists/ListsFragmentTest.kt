/*
 * Checks the Lists tab against stub servers. It covers the purchases page before and after the
 * viewer is entitled to a product, a purchases list spread over several pages, and My List picking
 * up and dropping an item. Each test sets the base URL before signing in. signedInHome launches a
 * fresh home on every call, so each page reflects the server state set just before it.
 */
package tv.vhx.lists

import android.view.View
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import stubs.server.StubOttServer
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.collection.CollectionDetailsFragment
import tv.vhx.controllers.UserController
import tv.vhx.home.HomeTabBarFragment
import tv.vhx.home.signedInHome
import tv.vhx.home.settle
import tv.vhx.home.tap
import tv.vhx.home.texts
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.tv.catalogServer
import tv.vhx.tvod.TvodDetailsFragment
import tv.vhx.ui.item.ItemContext

@RunWith(RobolectricTestRunner::class)
class ListsFragmentTest {
    private val server = StubOttServer().start()

    @After
    fun tearDown() = server.stop()

    @Test
    fun `the purchases page says there is none until the viewer buys a product, then lists it, and its page lists what it includes`() {
        VHXApplication.preferences.baseUrl = server.url
        // Each call signs in, launches a new home, selects the purchases tab and waits. Calling it
        // again after an entitlement change therefore reads the new state.
        fun purchases() = signedInHome(HomeTabBarFragment.HomeTabBarItem.LISTS).also {
            it.findViewById<TabLayout>(R.id.lists_tabs).getTabAt(ListsPagerAdapter.Tab.PURCHASES.ordinal)!!.select()
            settle(2000)
        }
        assertTrue("You have no purchases yet." in texts(purchases().window.decorView))

        // Entitles user 5001 to product 20, the purchase expected on the next page.
        server.control("stub/entitle?user=5001&product=20")
        val activity = purchases()
        val screen = texts(activity.window.decorView)
        assertTrue(screen.toString(), "The Long Road (Buy or Rent)" in screen)
        assertFalse("You have no purchases yet." in screen)
        // Opening the purchase shows its TvodDetailsFragment, and tapping the included collection
        // there opens that collection's details.
        tap(activity.window.decorView, "The Long Road (Buy or Rent)")
        settle(2000)
        tap(activity.supportFragmentManager.fragments.filterIsInstance<TvodDetailsFragment>().single().requireView(), "The Long Road")
        settle(2000)
        assertTrue(activity.supportFragmentManager.fragments.any { it is CollectionDetailsFragment })
    }

    @Test
    fun `the purchases list goes on past a page that holds no purchase`() {
        // the catalog with 99 more plans and one more film for sale, so that the viewer's products fill three pages of 50
        val shop = catalogServer { root ->
            val products = root.getAsJsonArray("products")
            (7001L..7099L).forEach { products.add(JsonParser.parseString("""{"id": $it, "title": "Plan $it", "tier": {"level": 1, "free": false}, "created_at": "2024-01-01T00:00:00Z", "children": []}""")) }
            // Unlike the plans, product 8000 has no tier; it is the film that must still be listed
            // after the plans' pages.
            products.add(JsonParser.parseString("""{"id": 8000, "title": "Harbour Nights (Buy)", "created_at": "2024-01-01T00:00:00Z", "children": []}"""))
        }
        // The finally block stops this extra server even when an assertion fails.
        try {
            VHXApplication.preferences.baseUrl = shop.url
            (listOf(20L) + (7001L..7099L) + 8000L).forEach { shop.control("stub/entitle?user=5001&product=$it") }
            val activity = signedInHome(HomeTabBarFragment.HomeTabBarItem.LISTS)
            activity.findViewById<TabLayout>(R.id.lists_tabs).getTabAt(ListsPagerAdapter.Tab.PURCHASES.ordinal)!!.select()
            settle(3000)
            val screen = texts(activity.window.decorView)
            assertTrue(screen.toString(), "The Long Road (Buy or Rent)" in screen && "Harbour Nights (Buy)" in screen)
            assertFalse("You have no purchases yet." in screen)
        } finally {
            shop.stop()
        }
    }

    @Test
    fun `My List shows an item added elsewhere once the tab is shown again, and drops it once removed from its options`() {
        VHXApplication.preferences.baseUrl = server.url
        val activity = signedInHome(HomeTabBarFragment.HomeTabBarItem.LISTS)
        val movie = ItemContext(BrandInteractor.siteApiClient.collection(230).get().blockingGet())
        // Adds the movie through the manager, outside the Lists page, and blocks until that
        // completes.
        UserController.myListManager!!.addToWatchlist(movie, Screen.NONE).blockingAwait()
        // Switching away and back shows the Lists tab again, which is when the new item is
        // expected to appear.
        activity.selectTab(HomeTabBarFragment.HomeTabBarItem.BROWSE).also { settle(500) }
        activity.selectTab(HomeTabBarFragment.HomeTabBarItem.LISTS)
        settle(2000)
        assertTrue("The Long Road" in texts(activity.window.decorView))

        // The options button found under the Lists fragment opens a dialog whose removal entry is
        // tapped next.
        activity.supportFragmentManager.findFragmentByTag("LISTS")!!.requireView().findViewById<View>(R.id.collection_item_options).performClick()
        settle(500)
        tap(ShadowDialog.getLatestDialog().window!!.decorView, "Remove from My List")
        settle(2000)
        assertFalse("The Long Road" in texts(activity.window.decorView))
    }
}
