package tv.vhx.tv.itemsgrid

import androidx.lifecycle.viewModelScope
import com.valrebex.player.ott.models.Item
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

@RunWith(RobolectricTestRunner::class)
class TvItemsGridViewModelTest {
    private val server = bigCatalogServer().also { VHXApplication.preferences.baseUrl = it.url }

    @After
    fun tearDown() = server.stop()

    @Test
    fun aCollectionGridPagesThroughAllItsItems() {
        val model = TvItemsGridViewModel(ItemsPagingSourceFactory(ItemsPagingSourceFactory.ContentType.Collection(260))::create)
        val items = PagingObjectAdapter<Item>()
        model.viewModelScope.launch { model.itemsPagingDataFlow.collectLatest { items.submitData(it) } }
        awaitMain { items.size() == 50 }
        items.get(49)
        awaitMain { items.size() == 60 }
        assertEquals(60, model.itemsCount)
        assertEquals(listOf("Polar Night", "The Frozen Harbour"), listOf(items.get(0).title, items.get(1).title))
        assertEquals((0..59).map { items.get(it % 12).id }, items.getItems().map { it.id })
    }
}
