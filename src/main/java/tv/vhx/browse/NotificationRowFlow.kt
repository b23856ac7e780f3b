/*
 * A cold flow: each collection collects the upstream through a fresh NotificationRowCollector and
 * emits a notification row or null for every upstream value.
 */
package tv.vhx.browse

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NotificationRowFlow(
    private val upstream: Flow<Any?>,
    private val viewModel: BrowseViewModel,
) : Flow<BrowseRow.NotificationRow?> {
    override suspend fun collect(collector: FlowCollector<BrowseRow.NotificationRow?>) {
        upstream.collect(
            NotificationRowCollector(
                collector = collector,
                viewModel = viewModel,
            )
        )
    }
}
