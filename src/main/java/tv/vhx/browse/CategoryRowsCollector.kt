/*
 * Maps each paging emission of categories into category rows. Item sources are cached on the view
 * model by category id, so a category seen again reuses its source.
 */
package tv.vhx.browse

import androidx.lifecycle.viewModelScope
import androidx.paging.PagingData
import androidx.paging.map
import kotlinx.coroutines.flow.FlowCollector
import tv.vhx.api.models.collection.Collection

/** Maps each page of categories to category rows, each with its items source kept by category id. */
class CategoryRowsCollector(
    private val collector: FlowCollector<PagingData<BrowseRow.CategoryRow>>,
    private val viewModel: BrowseViewModel,
) : FlowCollector<Any?> {
    /**
     * The upstream is untyped, so this cast assumes each value is PagingData of Collection.
     */
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: Any?) {
        collector.emit((value as PagingData<Collection>).map { category ->
            val itemsSource = viewModel.categoryItemsSourceMap.getOrPut(category.id) {
                CollectionItemsSource(
                    category,
                    viewModel.siteApiClient,
                    BrowseViewModel.MAX_ITEMS_PER_ROW,
                    viewModel.viewModelScope,
                    BrowseRowItemMapper,
                    SeeMoreRowItemMapper,
                ).apply { load() }
            }
            BrowseRow.CategoryRow(category, itemsSource)
        })
    }
}
