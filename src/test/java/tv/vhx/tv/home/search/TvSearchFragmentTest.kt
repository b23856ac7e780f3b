/*
 * Types a query into the TV search fragment one key event at a time and checks the result rows
 * against a StubOttServer. Results arrive as ListRows in resultsAdapter, and shown turns each one
 * into its header followed by its sorted titles. A query set directly, which matches nothing, must
 * empty the adapter and show the no-results message.
 */
package tv.vhx.tv.home.search

import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.core.view.allViews
import androidx.core.view.isVisible
import androidx.leanback.widget.ListRow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.StubOttServer
import tv.vhx.VHXApplication
import tv.vhx.tv.awaitMain
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.home.TvHomeFragment
import tv.vhx.tv.presenter.CardPresenter

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class TvSearchFragmentTest {
    private val server = StubOttServer().start().also { VHXApplication.preferences.baseUrl = it.url }

    @After
    fun tearDown() = server.stop()

    /**
     * Titles are sorted within a row so the check does not depend on the order of results; rows
     * stay in adapter order.
     */
    private fun TvSearchFragment.shown(): List<String> = (0 until resultsAdapter.size()).map { i ->
        val row = resultsAdapter.get(i) as ListRow
        val titles = (0 until row.adapter.size()).map { (row.adapter.get(it) as CardPresenter.CardItem.Item).itemContext.item.title!! }
        "${row.headerItem.name}: ${titles.sorted().joinToString()}"
    }

    @Test
    fun aTypedWordGivesAVideosRowAndACollectionsRowAndAnUnknownWordNoResults() {
        VHXApplication.preferences.isBrowsingEnabled = true
        val home = Robolectric.buildActivity(TvHomeActivity::class.java).setup().get().getContentFragment() as TvHomeFragment
        home.setSelectedTab(1)
        lateinit var fragment: TvSearchFragment
        awaitMain { (home.mainFragment as? TvSearchFragment)?.also { fragment = it }?.view != null }
        "long".forEach { assertTrue(fragment.onKeyDown(KeyEvent.KEYCODE_A + (it - 'a'), KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A + (it - 'a')))) }
        awaitMain { fragment.resultsAdapter.size() == 2 }
        assertEquals(listOf("Videos: The Long Road, The Long Road (Trailer)", "Collections: The Long Road"), fragment.shown())

        // true submits the query at once instead of waiting for more typing.
        fragment.setSearchQuery("zebra", true)
        // single throws unless exactly one TextView holds the message.
        val noResults = fragment.requireView().allViews.filterIsInstance<TextView>().single { it.text == "No results found" }
        // The message's parent view, not the text itself, is what becomes visible once the results
        // are cleared.
        awaitMain { fragment.resultsAdapter.size() == 0 && (noResults.parent as View).isVisible }
    }
}
