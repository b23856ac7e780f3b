/*
 * Checks that TvBrowseViewModel pages categories from bigCatalogServer, whose 50 extra categories
 * make the list span two pages. Category rows flow into a PagingObjectAdapter. The test reads the
 * first page and the featured row's items, then reads the last loaded row to pull in the next
 * page.
 */
package tv.vhx.tv.home.explore

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.vhx.VHXApplication
import tv.vhx.tv.adapter.PagingObjectAdapter
import tv.vhx.tv.awaitMain
import tv.vhx.tv.bigCatalogServer
import tv.vhx.tv.presenter.CardPresenter.CardItem
import tv.vhx.tv.row.CollectionItemsListRow

@RunWith(RobolectricTestRunner::class)
class TvBrowseViewModelTest {
    private val server = bigCatalogServer().also { VHXApplication.preferences.baseUrl = it.url }

    @After
    fun tearDown() = server.stop()

    @Test
    fun oneRowPerCategoryWithItsItemsInOrderAndTheSecondPageWhenScrolled() {
        val model = TvBrowseViewModel()
        val rows = PagingObjectAdapter<CollectionItemsListRow>()
        model.viewModelScope.launch { model.categoriesFlow.collectLatest { rows.submitData(it) } }
        // The first page holds 50 rows, starting with the data file's own categories.
        awaitMain { rows.size() == 50 }
        assertEquals(listOf("Featured", "Food & Docs", "Extra 1"), (0..2).map { rows.get(it).collection.title })

        val featured = rows.get(0).collectionItemsSource
        // Each row loads its items on its own, so the row's current value is awaited before it is
        // read.
        awaitMain { featured.currentValue != null }
        val titles = featured.currentValue!!.map { (it as CardItem.Item).itemContext.item.title }
        assertEquals(listOf("Northern Lights", "The Long Road", "Launch Night Live", "Staff Picks"), titles)

        // Reading index 49, the last loaded row, makes the paging adapter fetch the next page. Two
        // more rows arrive, making 52, with Extra 50 last.
        rows.get(49)
        awaitMain { rows.size() == 52 }
        assertEquals("Extra 50", rows.get(51).collection.title)
    }
}
