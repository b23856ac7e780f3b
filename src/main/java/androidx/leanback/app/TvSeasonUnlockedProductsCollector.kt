package androidx.leanback.app

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.asFlow
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.drop

import tv.vhx.api.client.remote.AccessApiClient

/**
 * Listen to unlocked products while resumed. The first value is dropped, so only later changes
 * refresh the adapter's items.
 */
internal class TvSeasonUnlockedProductsCollector(
    private val fragment: TvSeasonItemsFragment
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        fragment.viewLifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            AccessApiClient.unlockedProductIdsLiveData.asFlow().drop(1).collectLatest {
                val adapter = fragment.adapter
                adapter.notifyItemRangeChanged(0, adapter.size())
            }
        }
    }
}
