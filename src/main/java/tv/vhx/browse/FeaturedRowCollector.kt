/*
 * Turns each upstream value, expected to be a Collection or null, into a featured category row and
 * drops nulls. The row's items source is created once per category id, kept in the view model's
 * map and reused on later emissions.
 */
package tv.vhx.browse

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.FlowCollector
import tv.vhx.api.models.collection.Collection

class FeaturedRowCollector(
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
        // Any non-null value that is not a Collection makes this cast throw.
        val category = (value as Collection?) ?: return null
        // The block runs only on a cache miss, so the source is built, starts loading and is
        // registered as featuredRowItemsSource just once per id.
        val itemsSource = viewModel.categoryItemsSourceMap.getOrPut(category.id) {
            FeaturedRowItemsSource(
                viewModel,
                category,
                viewModel.siteApiClient,
                BrowseViewModel.FEATURED_PAGE_SIZE,
                viewModel.viewModelScope,
                BrowseRowItemMapper,
                SeeMoreRowItemMapper,
                LiveRowItemUpdater,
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
