package tv.vhx.browse

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BrowseViewModelSpecialInlinedMapClosure3(
    private val upstream: Flow<Any?>,
    private val viewModel: BrowseViewModel,
) : Flow<BrowseRow.NotificationRow?> {
    override suspend fun collect(collector: FlowCollector<BrowseRow.NotificationRow?>) {
        upstream.collect(
            BrowseViewModelSpecialInlinedMap32(
                collector = collector,
                viewModel = viewModel,
            )
        )
    }
}
