package tv.vhx.browse

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BrowseViewModelSpecialInlinedMapClosure2(
    private val upstream: Flow<Any?>,
    private val viewModel: BrowseViewModel,
) : Flow<BrowseRow.CategoryRow?> {
    override suspend fun collect(collector: FlowCollector<BrowseRow.CategoryRow?>) {
        upstream.collect(
            BrowseViewModelSpecialInlinedMap22(
                collector = collector,
                viewModel = viewModel,
            )
        )
    }
}
