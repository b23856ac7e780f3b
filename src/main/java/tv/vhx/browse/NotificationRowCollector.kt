/*
 * Uses each upstream value only as a trigger. On every emission it reads the controller's current
 * notification and emits a row for it, or null when there is none.
 */
package tv.vhx.browse

import kotlinx.coroutines.flow.FlowCollector

class NotificationRowCollector(
    private val collector: FlowCollector<BrowseRow.NotificationRow?>,
    private val viewModel: BrowseViewModel,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        collector.emit(value.let {
            transform(it)
        })
    }

    private fun transform(value: Any?): BrowseRow.NotificationRow? {
        return BrowseRow.NotificationRow(viewModel.notificationsController.notificationSessionRow ?: return null)
    }
}
