/*
 * A cold flow: each collection collects the upstream once through a fresh FeaturedRowCollector and
 * passes featured rows to the caller.
 */
package tv.vhx.browse

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FeaturedRowFlow(
    private val upstream: Flow<Any?>,
    private val viewModel: BrowseViewModel,
) : Flow<BrowseRow.CategoryRow> {
    override suspend fun collect(collector: FlowCollector<BrowseRow.CategoryRow>) {
        upstream.collect(
            FeaturedRowCollector(
                collector = collector,
                viewModel = viewModel,
            )
        )
    }
}
