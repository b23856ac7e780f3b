/*
 * Maps each upstream value, a CollectionWithItems or null, to the resume category row or to null.
 * Null is passed on, so the row can disappear from Browse.
 */
package tv.vhx.browse

import com.valrebex.player.ott.models.Item
import kotlinx.coroutines.flow.FlowCollector
import tv.vhx.api.models.collection.CollectionWithItems
import tv.vhx.ui.item.ContextParent

class ResumeRowCollector(
    private val collector: FlowCollector<BrowseRow.CategoryRow?>,
    private val viewModel: BrowseViewModel,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        collector.emit(value.let {
            transform(it)
        })
    }

    private fun transform(value: Any?): BrowseRow.CategoryRow? {
        return when (val collection = value as CollectionWithItems<Item>?) {
            null -> null
            else -> {
                // The resume row is cached under the fixed key -1
                val itemsSource = viewModel.categoryItemsSourceMap.getOrPut(-1L) {
                    // Built only on the first non-null value. Later values reuse this source,
                    // whose list then follows the refresh flow rather than these items.
                    ResumeRowItemsSource(
                        collection.itemsPage.items,
                        collection,
                        ContextParent.Collection.Resume,
                        viewModel,
                    )
                }
                // The row's collection comes from the latest value even when the cached source is
                // reused.
                BrowseRow.CategoryRow(
                    collection.collection,
                    itemsSource,
                )
            }
        }
    }
}
