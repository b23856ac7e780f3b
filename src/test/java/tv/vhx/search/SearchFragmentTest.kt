/*
 * Drives the phone search screen end to end under Robolectric against a StubOttServer whose URL
 * becomes the app's base URL before each test. The test launches home, switches to the search tab
 * and submits a query. It then opens the filter list and picks a genre option. The expected result
 * count is not hard-coded: the test asks the search API for the same filtered videos and
 * collections and computes it. It ends by reading the second results tab and checking the
 * empty-result message for a query that matches nothing.
 */
package tv.vhx.search

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import stubs.server.StubOttServer
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.home.HomeTabBarFragment
import tv.vhx.home.launchHome
import tv.vhx.home.settle
import tv.vhx.interactors.brand.BrandInteractor

@RunWith(RobolectricTestRunner::class)
class SearchFragmentTest {
    private val server = StubOttServer()

    @Before
    fun setUp() {
        // This runs before anything launches, so every client built afterwards points at this
        // test's server; start returns the running server, whose url is read here.
        VHXApplication.preferences.baseUrl = server.start().url
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Polls up to 200 times with a 25 ms sleep, so roughly 5 s plus idling time. It drains the
     * main looper before each check so that posted UI work lands. On timeout it throws an
     * assertion error that names what was awaited.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        repeat(200) {
            ShadowLooper.idleMainLooper()
            if (condition()) return
            Thread.sleep(25)
        }
        throw AssertionError("Timed out waiting for $what")
    }

    /**
     * Keys each attached child row by the text of its view with the given id. Rows without that
     * view key under null, and rows with equal text collapse into the last one.
     */
    private fun RecyclerView.rows(id: Int) = (0 until childCount).map { getChildAt(it) }
        .associateBy { it.findViewById<TextView>(id)?.text?.toString() }

    @Test
    fun filteredSearchShowsTheFilteredResultsAndCountsThemAndASearchWithoutResultsSaysSo() {
        val activity = launchHome()
        settle(4000)
        activity.selectTab(HomeTabBarFragment.HomeTabBarItem.SEARCH)
        settle(500)
        val view = activity.supportFragmentManager.findFragmentByTag("SEARCH")!!.requireView()
        view.findViewById<EditText>(R.id.search_input).apply { setText("road") }.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // The query is recorded as the most recent search by the IME search action itself, so no
        // waiting is needed before this check.
        assertEquals("road", RecentSearch.getRecentSearches().first())

        view.findViewById<View>(R.id.search_filters_button).performClick()
        val filterList = { view.findViewById<RecyclerView>(R.id.filterList) }
        // filterList is re-read on every poll because the list may not exist until the filters
        // panel has inflated.
        waitFor("the filters") { filterList()?.rows(R.id.label)?.containsKey("Genre") == true }
        filterList().rows(R.id.label).getValue("Genre").performClick()
        waitFor("the genre options") { filterList().rows(R.id.label).containsKey("Documentary") }
        filterList().rows(R.id.label).getValue("Documentary").performClick()

        val api = BrandInteractor.siteApiClient.searchApi
        val genre = api.filters().blockingGet().filters.first { it.value == "genre" }
        val documentary = api.filterOptions(genre, 1).blockingGet().options.first { it.label == "Documentary" }
        val filters = mapOf(genre to setOf(documentary))
        // The expected label sums video and collection hits. For example, 2 videos and 1
        // collection give "Show 3 Results".
        val count = api.videos("road", filters).blockingGet().items.size + api.collections("road", filters).blockingGet().items.size
        val filterButton = view.findViewById<TextView>(R.id.filterButton)
        waitFor("the results count") { filterButton.text == "Show $count Results" }
        assertEquals("Filters (1)", view.findViewById<TextView>(R.id.search_filters_button).text)

        filterButton.performClick()
        // Index 1 selects the second tab, whose list is expected to hold only The Long Road.
        view.findViewById<TabLayout>(R.id.search_tabs).getTabAt(1)!!.select()
        val results = view.findViewById<RecyclerView>(R.id.search_results)
        waitFor("the collection results") { results.childCount > 0 }
        assertEquals(setOf("The Long Road"), results.rows(R.id.title).keys)

        // a search without results shows its message instead
        view.findViewById<EditText>(R.id.search_input).apply { setText("zzqx") }.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // The message is shown as a row of the same results list, so it is found through the rows
        // helper.
        waitFor("the no results message") { results.rows(R.id.search_message).containsKey("No results found") }
    }
}
