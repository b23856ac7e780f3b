/*
 * Runs the season items fragment in the TV configuration against a StubOttServer. It checks that
 * the grid lists the season's three episodes in the served order and that clicking one hands the
 * host a details fragment for that episode. The Host activity only records each fragment passed to
 * navigateToFragment and ignores its other navigation calls, so the test can see what would have
 * opened. The server starts while the test instance is built, its URL is written into preferences
 * before any request, and it is stopped after each test.
 */
package androidx.leanback.app

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.leanback.widget.VerticalGridView
import io.reactivex.Single
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.StubOttServer
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.collection.Collection
import tv.vhx.navigation.NavigationController
import tv.vhx.tv.awaitMain
import tv.vhx.tv.details.TvItemDetailsFragment
import tv.vhx.ui.item.ItemContext

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class TvSeasonItemsFragmentTest {
    private val server = StubOttServer().start().also { VHXApplication.preferences.baseUrl = it.url }

    class Host : FragmentActivity(), NavigationController {
        val opened = ArrayList<Fragment>()
        override fun onCreate(savedInstanceState: Bundle?) {
            // setTheme has to come before super.onCreate so that views inflated afterwards resolve
            // the TV theme's attributes.
            setTheme(R.style.TvAppTheme)
            super.onCreate(savedInstanceState)
        }
        override fun navigateToFragment(destination: Fragment, fragmentTag: String?, overrideAnimations: IntArray?) { opened += destination }
        override fun navigateToAsyncIntent(asyncIntent: Single<Intent>) = Unit
        override fun showDialog(dialog: DialogFragment) = Unit
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun seasonGridListsItsEpisodesAndSelectingOneOpensIt() {
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        val season = Collection().apply { id = 201 }
        val fragment = TvSeasonItemsFragment.newInstance(ItemContext(season))
        // commitNow attaches the fragment at once, so requireView works later, but the episodes
        // arrive asynchronously, which is why awaitMain polls the adapter.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        awaitMain { fragment.adapter.size() == 3 }
        assertEquals(listOf("Polar Night", "The Frozen Harbour", "First Light"), fragment.adapter.getItems().map { it.itemContext.item.title })

        val grid = fragment.requireView().findViewById<VerticalGridView>(R.id.browse_grid)
        awaitMain { grid.childCount == 3 }
        // Child 1 is the second episode, "The Frozen Harbour", so the details fragment must carry
        // item id 1002 in its arguments.
        grid.getChildAt(1).performClick()
        val opened = host.opened.single() as TvItemDetailsFragment
        assertEquals(1002L, opened.requireArguments().getLong("TvItemDetailsFragment.Item.FragmentBundleHelper.ItemId"))
    }
}
