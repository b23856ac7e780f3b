package tv.vhx.browse

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.FlowCollector
import tv.vhx.api.models.collection.Collection

class BrowseViewModelSpecialInlinedMapNotNull12(
    private val collector: FlowCollector<BrowseRow.CategoryRow>,
    private val viewModel: BrowseViewModel,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        value.let {
            transform(it)
        }?.let {
            collector.emit(it)
        }
    }

    private fun transform(value: Any?): BrowseRow.CategoryRow? {
        val category = (value as Collection?) ?: return null
        val itemsSource = viewModel.categoryItemsSourceMap.getOrPut(category.id) {
            val client = viewModel.siteApiClient
            val coroutineScope = viewModel.viewModelScope
            BrowseViewModelFeaturedRowFlowItemsSourceClosure1x1x1(
                viewModel,
                category,
                client,
                50,
                coroutineScope,
                BrowseViewModelFeaturedRowFlowItemsSourceClosure1x1x2,
                BrowseViewModelFeaturedRowFlowItemsSourceClosure1x1x3,
                BrowseViewModelFeaturedRowFlowItemsSourceClosure1x1x4,
            )
                .apply {
                    viewModel.featuredRowItemsSource = this
                }
        }
        return BrowseRow.CategoryRow(
            category,
            itemsSource,
        )
    }
}
