package tv.vhx.browse

import com.valrebex.player.ott.models.Item
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext

/** The featured row's items with the live states polled by the view model in place of the loaded ones. */
class BrowseViewModelFeaturedRowFlowItemsSourceClosure1x1x1(
    viewModel: BrowseViewModel,
    category: Collection,
    client: VimeoOTTApiClient.SiteApiClient,
    pageSize: Int,
    coroutineScope: CoroutineScope,
    parentFactory: (Collection) -> ContextParent?,
    itemMapper: (ItemContext<Item>) -> BrowseRowItem,
    seeMoreFactory: (Collection) -> BrowseRowItem,
) : CollectionItemsSource<BrowseRowItem>(category, client, pageSize, coroutineScope, parentFactory, itemMapper, seeMoreFactory) {
    override val flow: Flow<List<BrowseRowItem>> = super.flow.combine(viewModel.updatedFeaturedBrowseRows.flow) { items, updates ->
        items.map { rowItem -> (rowItem as? BrowseRowItem.RowItem)?.let { updates[it.itemContext.item.id] } ?: rowItem }
    }
}
