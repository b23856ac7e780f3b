/*
 * Starts loading its collection as soon as it is built. For as long as the scope runs, it then
 * rewrites the loaded list with each batch of updates from the view model.
 */
package tv.vhx.browse

import com.valrebex.player.ott.models.Item
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.ui.item.ItemContext

/** The featured row's items, into which the live states polled by the view model are merged. */
class FeaturedRowItemsSource(
    viewModel: BrowseViewModel,
    category: Collection,
    client: VimeoOTTApiClient.SiteApiClient,
    pageSize: Int,
    coroutineScope: CoroutineScope,
    itemOf: (ItemContext<Item>) -> BrowseRowItem,
    viewAllOf: (Collection) -> BrowseRowItem,
    updatedItemOf: (BrowseRowItem, Map<Long, BrowseRowItem>) -> BrowseRowItem,
) : CollectionItemsSource<BrowseRowItem>(category, client, pageSize, coroutineScope, itemOf, viewAllOf) {
    init {
        // Called after the base class has set up its state and job, so the fetch starts as soon as
        // the source exists.
        load()
        coroutineScope.launch {
            // Each update map rewrites the current list through updatedItemOf. While nothing has
            // loaded, the state stays null and that batch is lost. A later load replaces the list,
            // which picks up updates again only on the next batch.
            viewModel.updatedFeaturedBrowseRows.flow.collect { updates ->
                state.value = state.value?.map { updatedItemOf(it, updates) }
            }
        }
    }
}
