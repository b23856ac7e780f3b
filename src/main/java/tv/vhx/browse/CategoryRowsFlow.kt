/*
 * Wraps an untyped upstream so each emission is turned into category rows by
 * CategoryRowsCollector.
 */
package tv.vhx.browse

import androidx.paging.PagingData
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CategoryRowsFlow(
    private val upstream: Flow<Any?>,
    private val viewModel: BrowseViewModel,
) : Flow<PagingData<BrowseRow.CategoryRow>> {
    override suspend fun collect(collector: FlowCollector<PagingData<BrowseRow.CategoryRow>>) {
        // Each collection of this flow collects the upstream again, with a new collector.
        upstream.collect(
            CategoryRowsCollector(
                collector,
                viewModel,
            )
        )
    }
}
