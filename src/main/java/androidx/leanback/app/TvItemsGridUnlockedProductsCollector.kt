/*
 * Rebinds every grid card whenever the unlocked product ids change while the fragment's view is
 * resumed. Collection stops below RESUMED and restarts on the next resume, so drop(1) applies anew
 * each time. The ids themselves are ignored, and the refresher marks the adapter's whole range as
 * changed.
 */
package androidx.leanback.app

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.asFlow
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.drop
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.tv.adapter.PagingObjectAdapter
import tv.vhx.tv.presenter.CardPresenter

class TvItemsGridUnlockedProductsCollector(
    private val fragment: TvItemsGridFragment,
    private val adapter: PagingObjectAdapter<CardPresenter.CardItem.Item>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // While resumed, react to later changes of the unlocked products (the current value is skipped)
        fragment.viewLifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            AccessApiClient.unlockedProductIdsLiveData
                .asFlow()
                .drop(1)
                .collectLatest(TvItemsGridItemsRefresher(adapter))
        }
    }
}
