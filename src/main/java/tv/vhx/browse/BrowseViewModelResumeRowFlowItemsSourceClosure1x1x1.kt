package tv.vhx.browse

import com.valrebex.player.ott.models.Item
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import tv.vhx.api.models.collection.CollectionWithItems
import tv.vhx.ui.item.ContextParent

/** The resume row's items, following every reload of the Continue Watching list. */
class BrowseViewModelResumeRowFlowItemsSourceClosure1x1x1(
    private val initialItems: List<Item>,
    private val collection: CollectionWithItems<Item>,
    private val contextParent: ContextParent.Collection.Resume,
    private val viewModel: BrowseViewModel,
) : ItemsSource<BrowseRowItem> {
    override val flow: Flow<List<BrowseRowItem>> = viewModel.refreshResumeRowFlow.flow.map {
        BrowseViewModel.resumeRowItemsMapper(it ?: collection, contextParent, it?.itemsPage?.items ?: initialItems)
    }

    override fun load() = viewModel.reloadResumeRow()
}
