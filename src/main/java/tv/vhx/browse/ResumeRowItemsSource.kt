/*
 * Shows the initial items at once. It then maps each newest non-null value of the view model's
 * refreshResumeRowFlow into the row, for as long as the view model's scope lives.
 */
package tv.vhx.browse

import androidx.lifecycle.viewModelScope
import com.valrebex.player.ott.models.Item
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import tv.vhx.api.models.collection.CollectionWithItems
import tv.vhx.ui.item.ContextParent

/** The resume row's items, following every reload of the Continue Watching list. */
class ResumeRowItemsSource(
    initialItems: List<Item>,
    collection: CollectionWithItems<Item>,
    private val contextParent: ContextParent.Collection.Resume,
    private val viewModel: BrowseViewModel,
) : ItemsSource<BrowseRowItem>() {
    init {
        // Set before collecting starts, so the flow has a list to emit immediately.
        state.value = BrowseViewModel.resumeRowItemsMapper(collection, contextParent, initialItems)
        viewModel.viewModelScope.launch {
            // Null values are skipped, so the row keeps its last items when the refreshed list is
            // empty.
            viewModel.refreshResumeRowFlow.flow.filterNotNull().collect {
                state.value = BrowseViewModel.resumeRowItemsMapper(it, contextParent, it.itemsPage.items)
            }
        }
    }

    /**
     * Only asks the view model to reload; the new list comes back through refreshResumeRowFlow,
     * not from this call.
     */
    override fun load() = viewModel.reloadResumeRow()
}
