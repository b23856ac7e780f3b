/*
 * Robolectric tests for MetadataSearchFragment against a StubOttServer that the app's base URL
 * points at. One test goes from a click on a cast name in an ItemCastView, through a fragment
 * built from that name's metadata, to the titles the search list shows. The other test detaches
 * and attaches the fragment so that its view is made again. It then checks that loading the
 * results never shows the refresh spinner on the view it replaced.
 */
package tv.vhx.video.metadata

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.valrebex.player.ott.models.video.metadata.CastMember
import com.valrebex.player.ott.models.video.metadata.SearchableMetadataImpl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import stubs.server.StubOttServer
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsItemType
import tv.vhx.home.launchHome
import tv.vhx.search.SearchResultsAdapter
import tv.vhx.ui.item.cast.ItemCastView

@RunWith(RobolectricTestRunner::class)
class MetadataSearchFragmentTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server, which setUp
     * starts.
     */
    private val server = StubOttServer()

    @Before
    fun setUp() {
        // start() returns the server itself, so its URL can be read in the same expression.
        VHXApplication.preferences.baseUrl = server.start().url
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun castMemberNameOpensTheVideosWithThatActor() {
        val activity = launchHome()
        val castView = ItemCastView(activity)
        // The callback gets the metadata of the name that was clicked, and observing starts before
        // the fragment is added.
        castView.render(listOf(CastMember("Maja", "Ana Ruiz")), emptyList()) { metadata ->
            val fragment = MetadataSearchFragment.newInstance(metadata, 200, AnalyticsItemType.Collection)
            fragment.startObserving()
            activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        }
        (castView.getChildAt(0) as TextView).performClick()

        val list = activity.findViewById<RecyclerView>(R.id.video_recycler_view)
        // This polls for up to 200 rounds: each round runs the work posted to the main looper,
        // then waits 25 ms so the stub server's reply can arrive on its own thread. It stops at
        // the first bound row.
        for (i in 0 until 200) {
            ShadowLooper.idleMainLooper()
            if (list.childCount > 0) break
            Thread.sleep(25)
        }
        // Only rows that are laid out are children of the RecyclerView, so this reads the titles
        // on screen.
        val titles = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.title).text.toString() }
        assertEquals(listOf("Polar Night", "The Frozen Harbour", "First Light", "Meltwater", "Midnight Sun"), titles)
    }

    @Test
    fun aViewCreatedAgainLeavesTheOldViewAlone() {
        val activity = launchHome()
        val fragment = MetadataSearchFragment.newInstance(SearchableMetadataImpl("cast", "Ana Ruiz"), 200, AnalyticsItemType.Collection)
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        // This keeps the first view's refresh layout so it can still be checked after the view is
        // replaced.
        val oldRefresh = fragment.requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        // Detaching destroys the fragment's view and attaching makes a new one, so requireView
        // then returns a new hierarchy.
        activity.supportFragmentManager.beginTransaction().detach(fragment).commitNow()
        activity.supportFragmentManager.beginTransaction().attach(fragment).commitNow()

        // added last, this listener sees what the listeners before it did to the old view
        var oldViewShowedLoading = false
        val adapter = fragment.requireView().findViewById<RecyclerView>(R.id.video_recycler_view).adapter as SearchResultsAdapter
        adapter.addLoadStateListener { if (oldRefresh.isRefreshing) oldViewShowedLoading = true }
        // Observing starts only after the listener is added, so every load state of this search
        // reaches it.
        fragment.startObserving()
        // This gives the search about a second of main-looper runs to finish loading.
        repeat(40) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(25)
        }
        assertFalse(oldViewShowedLoading)
    }
}
