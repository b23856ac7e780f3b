/*
 * Opens the home screen, taps the "Northern Lights" series and drives its
 * `CollectionDetailsFragment`. It checks that the first season is listed under a season header,
 * that a season-selection result switches the list and button label, and that picking a sort
 * option reorders the episodes. Lists load asynchronously, so `listed` polls the adapter snapshot
 * while idling the main looper.
 */
package tv.vhx.collection

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import stubs.server.StubOttServer
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.home.launchHome
import tv.vhx.home.settle
import tv.vhx.home.tap
import tv.vhx.ui.item.listing.ItemsPagingAdapter
import tv.vhx.ui.item.listing.header.ItemsListHeader

@RunWith(RobolectricTestRunner::class)
class CollectionDetailsFragmentTest {
    private val server = StubOttServer()

    @Before
    fun setUp() {
        VHXApplication.preferences.baseUrl = server.start().url
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Polls up to 200 times with 25 ms sleeps (about 5 s) until the item titles equal `expected`.
     * It returns the last titles seen, so a mismatch shows up in the caller's `assertEquals` as
     * the actual list. Header rows are skipped and a null title becomes an empty string.
     */
    private fun CollectionDetailsFragment.listed(expected: List<String>): List<String> {
        var titles = emptyList<String>()
        for (i in 0 until 200) {
            ShadowLooper.idleMainLooper()
            titles = itemsPagingAdapter.snapshot().items.filterIsInstance<ItemsPagingAdapter.ListItem.Item>().map { it.itemContext.item.title.orEmpty() }
            if (titles == expected) break
            Thread.sleep(25)
        }
        return titles
    }

    @Test
    @Config(qualifiers = "h1200dp") // the season header stays on screen
    fun seriesListsItsFirstSeasonThenTheChosenSeasonAndSortOrder() {
        val activity = launchHome()
        settle(3000)
        tap(activity.window.decorView, "Northern Lights")
        settle(500)
        // `single()` asserts that exactly one details fragment is attached after the tap.
        val fragment = activity.supportFragmentManager.fragments.filterIsInstance<CollectionDetailsFragment>().single()

        assertEquals(listOf("Polar Night", "The Frozen Harbour", "First Light"), fragment.listed(listOf("Polar Night", "The Frozen Harbour", "First Light")))
        // The header stays the first entry in the snapshot; its selection item names the shown
        // season.
        val header = fragment.itemsPagingAdapter.snapshot().items.first() as ItemsPagingAdapter.ListItem.Header
        assertEquals("Season 1", ((header.header as ItemsListHeader.SelectionListHeader).itemContext.item.title))

        // Posts the same result key and bundle that the season dialog would, so the fragment
        // switches to season 202 without the dialog being shown.
        fragment.childFragmentManager.setFragmentResult("SeasonSelectionDialog.Result", bundleOf("SeasonSelectionDialog.SeasonSelected.Id" to 202L))
        assertEquals(listOf("Meltwater", "Midnight Sun"), fragment.listed(listOf("Meltwater", "Midnight Sun")))
        settle(1000)
        // The button label is read from the activity after a further settle, once the header view
        // has been rebound.
        assertEquals("Season 2", activity.findViewById<TextView>(R.id.list_select_button).text.toString())

        fragment.childFragmentManager.setFragmentResult("SeasonSelectionDialog.Result", bundleOf("SeasonSelectionDialog.SeasonSelected.Id" to 201L))
        // Going back to season 201 and waiting for its list first makes sure the sort below
        // applies to season 1.
        fragment.listed(listOf("Polar Night", "The Frozen Harbour", "First Light"))
        fragment.onToolbarOptionsItemSelected(RoboMenuItem(R.id.action_filter))
        val sortDialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Clicking row 2 of the sort dialog's list selects the third option; the expected result
        // is season 1 in alphabetical order.
        sortDialog.listView.performItemClick(null, 2, 2L)
        assertEquals(listOf("First Light", "Polar Night", "The Frozen Harbour"), fragment.listed(listOf("First Light", "Polar Night", "The Frozen Harbour")))
    }
}
