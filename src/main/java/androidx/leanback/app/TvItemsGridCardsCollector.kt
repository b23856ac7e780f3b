/*
 * Turns the grid model's paging data into card items and submits them to the paging adapter
 * whenever the fragment's view is at least started. Each card gets an item context whose parent,
 * when the fragment supplies one, carries a running index and the model's item count.
 */
package androidx.leanback.app

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.paging.map
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import tv.vhx.tv.adapter.PagingObjectAdapter
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.ui.item.ItemContext

/**
 * Submits the model's paged items to [adapter] as cards while the view is started.
 */
internal class TvItemsGridCardsCollector(
    private val fragment: TvItemsGridFragment,
    private val adapter: PagingObjectAdapter<CardPresenter.CardItem.Item>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val lifecycle = fragment.viewLifecycleOwner.lifecycle
        lifecycle.repeatOnLifecycle(state = Lifecycle.State.STARTED) {
            // collectLatest cancels the mapping and submit for an older PagingData as soon as a
            // newer one is emitted.
            fragment.model.itemsPagingDataFlow.collectLatest { pagingItems ->
                var index = 0
                // The index restarts at zero for each new PagingData and rises in the order the
                // map lambda runs for loaded items. A null parent still yields a card, just
                // without index or total.
                val cardItemsPagingData = pagingItems.map { item ->
                    fragment.childrenContextParent()?.also { itemParent ->
                        itemParent.itemIndex = index++
                        itemParent.itemsTotal = fragment.model.itemsCount
                    }.let { itemParent ->
                        CardPresenter.CardItem.Item(ItemContext(item, itemParent))
                    }
                }
                adapter.submitData(cardItemsPagingData)
            }
        }
    }
}
