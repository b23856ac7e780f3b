/*
 * Drives `ItemDetailsViewModel` without a fragment. Its `itemContentFlow` feeds an
 * `AsyncPagingDataDiffer`, whose snapshot is rendered as strings with the season header in
 * brackets. The test loads series 200 and selects season 2 through a real `SeasonSelectionDialog`,
 * whose fragment result is passed to the model. It then sets season and ordering directly and
 * loads another collection before returning to the series. It checks that the series keeps its
 * season and ordering and that no season is saved for the other item.
 */
package tv.vhx.collection

import androidx.fragment.app.FragmentActivity
import androidx.paging.AsyncPagingDataDiffer
import androidx.recyclerview.widget.ListUpdateCallback
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import stubs.server.StubOttServer
import tv.vhx.VHXApplication
import tv.vhx.api.Api
import tv.vhx.collection.season.SeasonSelectionDialog
import tv.vhx.ui.dialog.SortItemsDialogFactory
import tv.vhx.ui.item.listing.ItemsPagingAdapter
import tv.vhx.ui.item.listing.header.ItemsListHeader

@RunWith(RobolectricTestRunner::class)
class ItemDetailsViewModelTest {
    private val server = StubOttServer()

    @Before
    fun setUp() {
        VHXApplication.preferences.baseUrl = server.start().url
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Idles the main looper every 10 ms for up to 10 s and returns without failing on timeout;
     * callers assert afterwards.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
    }

    @Test
    fun seriesListsTheFirstSeasonThenTheChosenSeasonAndSortOrder() {
        val model = ItemDetailsViewModel(false)
        // Update callbacks are no-ops because only `snapshot()` is read; both dispatchers are
        // Main, so paging work advances as `waitFor` idles the looper.
        val differ = AsyncPagingDataDiffer(ItemsPagingAdapter.ListItemCallback, object : ListUpdateCallback {
            override fun onInserted(position: Int, count: Int) {}
            override fun onRemoved(position: Int, count: Int) {}
            override fun onMoved(fromPosition: Int, toPosition: Int) {}
            override fun onChanged(position: Int, count: Int, payload: Any?) {}
        }, Dispatchers.Main, Dispatchers.Main)
        val collection = MainScope().launch { model.itemContentFlow.collect { differ.submitData(it) } }
        // A header becomes its season title in brackets, so one list equality checks both the
        // selected season and the episodes.
        fun list() = differ.snapshot().items.map {
            when (it) {
                is ItemsPagingAdapter.ListItem.Header -> "[${(it.header as ItemsListHeader.SelectionListHeader).itemContext.item.title}]"
                is ItemsPagingAdapter.ListItem.Item -> it.itemContext.item.title
            }
        }
        // Waits for the list, then asserts, so a timeout reports the actual list rather than
        // passing silently.
        fun waitForList(expected: List<String?>) = waitFor { list() == expected }.also { assertEquals(expected, list()) }

        model.loadItem(Api.Collections.getCollection(200))
        waitForList(listOf("[Season 1]", "Polar Night", "The Frozen Harbour", "First Light"))

        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // Bridges the dialog's fragment result to `selectedSeasonId`, the same bundle key that
        // `CollectionDetailsFragmentTest` posts by hand.
        activity.supportFragmentManager.setFragmentResultListener("SeasonSelectionDialog.Result", activity) { _, bundle ->
            model.selectedSeasonId = bundle.getLong("SeasonSelectionDialog.SeasonSelected.Id")
        }
        // The dialog is created for series 200 with season 201 as the current one; after its list
        // shows two rows, the second row is clicked.
        val dialog = SeasonSelectionDialog.from(200, 201).apply { show(activity.supportFragmentManager, "seasons") }
        val seasons = { dialog.view?.findViewById<RecyclerView>(tv.vhx.R.id.list) }
        waitFor { (seasons()?.childCount ?: 0) == 2 }
        seasons()!!.getChildAt(1).performClick()
        waitForList(listOf("[Season 2]", "Meltwater", "Midnight Sun"))

        // Setting the two properties is enough to reload the list. The expected result is season 1
        // in alphabetical order.
        model.selectedSeasonId = 201
        model.currentOrdering = SortItemsDialogFactory.Ordering.Alphabetical
        waitForList(listOf("[Season 1]", "First Light", "Polar Night", "The Frozen Harbour"))

        // another item, then the series again, in the same model: the series keeps its season, the item saves none
        model.loadItem(Api.Collections.getCollection(230))
        // Waits until item 230 is current and the series' episodes have left the list, so the next
        // load of 200 starts from a different list.
        waitFor { model.itemContext.value?.item?.id == 230L && "Polar Night" !in list() }
        model.loadItem(Api.Collections.getCollection(200))
        waitForList(listOf("[Season 1]", "First Light", "Polar Night", "The Frozen Harbour"))
        // About 0.5 s more idling lets any late emission from the earlier loads land, so the
        // assertions below would catch a stale list replacing the current one.
        repeat(50) { ShadowLooper.idleMainLooper(); Thread.sleep(10) }
        assertEquals(200L, model.itemContext.value?.item?.id)
        assertEquals(listOf("[Season 1]", "First Light", "Polar Night", "The Frozen Harbour"), list())
        // Loading collection 230 must not store a selected season for it.
        assertEquals(null, VHXApplication.preferences.getSelectedSeason(230))
        collection.cancel()
    }
}
